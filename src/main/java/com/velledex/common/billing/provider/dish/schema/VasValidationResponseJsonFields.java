/*
 * Holds a validation response: raw integer carrier and subscriber statuses plus the customer
 * account reference. The two nested enums map those integers to named states through fromInt,
 * which scans the constants in declaration order.
 */
package com.velledex.common.billing.provider.dish.schema;

import app.core.Preconditions2;

public class VasValidationResponseJsonFields {

  public enum CARRIER_STATUS {
    CARRIER_ACTIVE(0),
    CARRIER_INACTIVE(1),
    CARRIER_UNKNOWN(-1);

    private final int value;

    CARRIER_STATUS(int value) {
      this.value = value;
    }

    public static CARRIER_STATUS fromInt(int i) {
      for (CARRIER_STATUS carrierStatus : CARRIER_STATUS.values()) {
        if (carrierStatus.getValue() == i) {
          return carrierStatus;
        }
      }
      // Reached only for an integer that matches no constant, such as 5; -1 itself maps to
      // CARRIER_UNKNOWN in the loop. CARRIER_UNKNOWN is returned here only if checkValid returns
      // instead of throwing.
      Preconditions2.checkValid(false, "Unknown CARRIER_STATUS: " + i);
      return CARRIER_UNKNOWN;
    }

    public int getValue() {
      return value;
    }
  }

  public enum DISH_VAS_SUBSCRIBER_STATUS {
    SUBSCRIBER_UNKOWN(-1),
    SUBSCRIBER_ACTIVE(0),
    SUBSCRIBER_SUSPEND(1),
    SUBSCRIBER_CANCELLED(2);


    private final int value;

    DISH_VAS_SUBSCRIBER_STATUS(int value) {
      this.value = value;
    }

    public static DISH_VAS_SUBSCRIBER_STATUS fromInt(int i) {
      for (DISH_VAS_SUBSCRIBER_STATUS status : DISH_VAS_SUBSCRIBER_STATUS.values()) {
        if (status.getValue() == i) {
          return status;
        }
      }
      // Unlike CARRIER_STATUS, an unmatched value such as 3 yields null if checkValidArgument
      // returns, so callers must handle null; -1 maps to SUBSCRIBER_UNKOWN in the loop.
      Preconditions2.checkValidArgument(false, "Unknown subscriber status int: {}", i);
      return null;
    }

    public int getValue() {
      return value;
    }
  }

  public int carrierStatus;
  public int subscriberStatus;
  public CustomerAccountRefJsonFields customer;

  public VasValidationResponseJsonFields(int carrierStatus, int subscriberStatus, CustomerAccountRefJsonFields customer) {
    this.carrierStatus = carrierStatus;
    this.subscriberStatus = subscriberStatus;
    this.customer = customer;
  }
}
