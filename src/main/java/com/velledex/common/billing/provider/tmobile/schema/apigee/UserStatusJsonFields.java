/*
 * Holds a user's status flags, customer type, status code and features. Three static factories
 * build fixed test users that differ only in the included feature code and the customer status, so
 * hasFeature and the status code can be exercised for subscribed, unsubscribed and inactive cases.
 * CustomerStatus maps the single-letter status codes to constants.
 */
package com.velledex.common.billing.provider.tmobile.schema.apigee;

public class UserStatusJsonFields {
  public final boolean upgradeEligible;
  public final int customerType;
  public final String customerStatus;
  public final boolean isPAH;
  public final FeatureJsonFields[] features;

  public UserStatusJsonFields(
      boolean upgradeEligible,
      int customerType,
      String customerStatus,
      boolean isPAH,
      FeatureJsonFields[] features) {
    this.upgradeEligible = upgradeEligible;
    this.customerType = customerType;
    this.customerStatus = customerStatus;
    this.isPAH = isPAH;
    this.features = features;
  }

  /**
   * Active status "A" with a feature whose included_features holds ZWIFIPTS, so
   * hasFeature("ZWIFIPTS") on that feature returns true.
   */
  public static UserStatusJsonFields getTestActiveSubscribedUser() {
    FeatureJsonFields testFeature =
        new FeatureJsonFields(
            "SecureWiFi_Business_Sales",
            "Business Secure WIFI Protect GSM Sales",
            "FREE",
            true,
            "ACTIVE",
            false,
            new String[] {"ZWIFIPTS"});
    return new UserStatusJsonFields(
        false, 1, CustomerStatus.ACTIVE.getKey(), false, new FeatureJsonFields[] {testFeature});
  }

  /**
   * Same as the subscribed user except that the included feature code is XXXXX, so the same
   * hasFeature check returns false while the customer stays active.
   */
  public static UserStatusJsonFields getTestActiveUnsubscribedUser() {
    FeatureJsonFields testFeature =
        new FeatureJsonFields(
            "SecureWiFi_Business_Sales",
            "Business Secure WIFI Protect GSM Sales",
            "FREE",
            true,
            "ACTIVE",
            false,
            new String[] {"XXXXX"});
    return new UserStatusJsonFields(
        false, 1, CustomerStatus.ACTIVE.getKey(), false, new FeatureJsonFields[] {testFeature});
  }

  /**
   * Keeps the ZWIFIPTS feature but sets status "C" (CANCELLED), which separates an inactive
   * customer from one that lacks the feature.
   */
  public static UserStatusJsonFields getTestInActiveUser() {
    FeatureJsonFields testFeature =
        new FeatureJsonFields(
            "SecureWiFi_Business_Sales",
            "Business Secure WIFI Protect GSM Sales",
            "FREE",
            true,
            "ACTIVE",
            false,
            new String[] {"ZWIFIPTS"});
    return new UserStatusJsonFields(
        false, 1, CustomerStatus.CANCELLED.getKey(), false, new FeatureJsonFields[] {testFeature});
  }

  // Possible values: 'A'=ACTIVE, 'S'=SUSPENDED, 'C'=CANCELLED, 'O'="other"
  public enum CustomerStatus {
    ACTIVE("A"),
    SUSPENDED("S"),
    CANCELLED("C"),
    OTHER("O");

    private String code;

    private CustomerStatus(String code) {
      this.code = code;
    }

    /**
     * Exact, case-sensitive match; an unknown code or null returns null rather than a fallback
     * constant, unlike SubscriberStatus.forCode, so callers must check for null.
     */
    public static CustomerStatus forCode(String code) {
      for (CustomerStatus status : CustomerStatus.values()) {
        if (status.code.equals(code)) {
          return status;
        }
      }
      return null;
    }

    public String getKey() {
      return code;
    }
  }

  /**
   * Only this sample nests the fields under userStatus, the shape of UserStatusResponseJsonFields;
   * the other two samples are bare user status objects.
   */
  public static final String SAMPLE_FEATURES_RESPONSE_ACTIVE =
      "{\"userStatus\":{\"upgradeEligible\":false,\"customerType\":1,\"customerStatus\":\"A\",\"isPAH\":false,\"features\":[{\"code\":\"SecureWiFi_Business\",\"description\":\"Business Secure WIFI Protect $0\",\"subscriptionType\":\"FREE\",\"updatable\":false,\"status\":\"ACTIVE\",\"bundled\":false,\"included_features\":[\"ZWIFIPT0\"]},{\"code\":\"SecureWiFi_Business\",\"description\":\"Business Secure WIFI Protect GSM\",\"subscriptionType\":\"FREE\",\"updatable\":true,\"status\":\"ACTIVE\",\"bundled\":false,\"included_features\":[\"ZWIFIPT\"]}]}}";
  public static final String SAMPLE_FEATURES_RESPONSE_NO_SUBSCRIPTION =
      "{\"upgradeEligible\":false,\"customerType\":1,\"customerStatus\":\"A\",\"isPAH\":false,\"features\":}";
  public static final String SAMPLE_FEATURES_RESPONSE_INACTIVE_SUBSCRIBER =
      "{\"upgradeEligible\":false,\"customerType\":1,\"customerStatus\":\"C\",\"isPAH\":false,\"features\":}";
}
