/*
 * Holds one subscriber record and decides from its status code whether it is active.
 * SubscriberStatus maps codes to constants, and the two sample strings are JSON bodies whose data
 * objects differ only in status, A versus B.
 */
package com.velledex.common.billing.provider.tmobile.schema.apigee;

public class SubscriberJsonFields {

  public final String subscriberId;
  public final String status;
  public final String brand;
  public final String mdn;
  public final String accountType;
  public final String accountSubType;

  public SubscriberJsonFields(
      String subscriberId,
      String status,
      String brand,
      String mdn,
      String accountType,
      String accountSubType) {
    this.subscriberId = subscriberId;
    this.status = status;
    this.brand = brand;
    this.mdn = mdn;
    this.accountType = accountType;
    this.accountSubType = accountSubType;
  }

  public boolean isActive() {
    // Calls equals on the constant's code, so a null status gives false; the match is
    // case-sensitive, so "a" counts as inactive here even though forCode maps it to ACTIVE.
    return SubscriberStatus.ACTIVE.getCode().equals(this.status);
  }

  public enum SubscriberStatus {
    UNKNOWN("UNKNOWN"),
    ACTIVE("A");

    private String code;

    private SubscriberStatus(String code) {
      this.code = code;
    }

    public static SubscriberStatus forCode(String code) {
      for (SubscriberStatus status : SubscriberStatus.values()) {
        if (status.code.equalsIgnoreCase(code)) {
          return status;
        }
      }
      // Any unmatched code falls back to UNKNOWN, including null, since equalsIgnoreCase returns
      // false for it.
      return UNKNOWN;
    }

    public String getCode() {
      return code;
    }
  }

  public static String SAMPLE_SUBSCRIBER_RESPONSE_ACTIVE =
      "{\"meta\":{\"ttl\":\"120\"},\"data\":{\"subscriberId\":\"100000000001\",\"status\":\"A\",\"brand\":\"MAG\",\"mdn\":\"2025550123\",\"accountType\":\"B\",\"accountSubtype\":\"L\"}}";
  public static String SAMPLE_SUBSCRIBER_RESPONSE_INACTIVE =
      "{\"meta\":{\"ttl\":\"120\"},\"data\":{\"subscriberId\":\"100000000001\",\"status\":\"B\",\"brand\":\"MAG\",\"mdn\":\"2025550123\",\"accountType\":\"B\",\"accountSubtype\":\"L\"}}";
}
