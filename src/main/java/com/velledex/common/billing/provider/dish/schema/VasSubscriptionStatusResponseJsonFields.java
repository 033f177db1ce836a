/*
 * Holds a subscription status string and an expiration date from a status response.
 * getExpirationDateMillis converts the date by trying one parser and then a second, logging a
 * warning on each failure, and isSubscriptionActive compares the status with the enum's lowercase
 * wire values.
 */
package com.velledex.common.billing.provider.dish.schema;

import com.velledex.utilities.logging.MoboLogger;

import java.text.ParseException;

import billing.dlp.VasJsonParser;

import org.slf4j.Logger;

public class VasSubscriptionStatusResponseJsonFields {

  private static final Logger LOGGER =
      MoboLogger.INSTANCE.getLogger(VasSubscriptionStatusResponseJsonFields.class.getSimpleName());

  public String subscriptionStatus;
  public String expirationDate;

  public VasSubscriptionStatusResponseJsonFields(String subscriptionStatus, String expirationDate) {
    this.subscriptionStatus = subscriptionStatus;
    this.expirationDate = expirationDate;
  }

  /**
   * Tries to parse with the expiration date parser, and falls back to the DLP time parser.
   */
  public long getExpirationDateMillis() throws ParseException {
    // A date that parseIsoMillis rejects is retried with parseIsoDate; only when both reject it
    // does the second ParseException reach the caller, and the first exception is dropped.
    try {
      return VasJsonParser.parseIsoMillis(expirationDate);
    } catch (ParseException e) {
      // fallback to the DLP time parser
      try {
        LOGGER.warn("fallback parsing for convertExpirationDateToMillis failed");
        return VasJsonParser.parseIsoDate(expirationDate);
      } catch (ParseException ex) {
        LOGGER.warn("fallback parsing for convertDlpTimeToMillis failed");
        throw ex;
      }
    }
  }

  /**
   * Case-sensitive match against "active": a status of "Active" or any other enum value gives
   * false, and a null subscriptionStatus throws NullPointerException.
   */
  public boolean isSubscriptionActive() {
    return subscriptionStatus.equals(SUBSCRIPTION_STATUS.ACTIVE.getValue());
  }

  @Override
  public String toString() {
    return "subscriptionStatus: " + subscriptionStatus + " expirationDate: " + expirationDate;
  }

  // possible values of subscriptionStatus
  public enum SUBSCRIPTION_STATUS {
    ACTIVE("active"),
    PRE_ACTIVATION("pre-activation"),
    CREATED("created"),
    SUSPENDED("suspended"),
    PRE_TERMINATION("pre-termination"),
    CANCELLED("cancelled"),
    PRE_SUSPENSION("pre-suspension"),
    PRE_CANCELLATION("pre-cancellation"),
    TERMINATED("terminated");

    private final String value;

    SUBSCRIPTION_STATUS(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }
}
