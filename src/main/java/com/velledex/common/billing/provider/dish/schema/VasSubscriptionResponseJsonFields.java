/*
 * Carries the start date, purchase id and expiration date of a subscription response, and turns
 * the two date strings into millisecond values.
 */
package com.velledex.common.billing.provider.dish.schema;

import java.text.ParseException;

import billing.dlp.VasJsonParser;

public class VasSubscriptionResponseJsonFields {

  public String startDate;
  public String purchaseId;
  public String expirationDate;

  public VasSubscriptionResponseJsonFields(String startDate, String purchaseId, String expirationDate) {
    this.startDate = startDate;
    this.purchaseId = purchaseId;
    this.expirationDate = expirationDate;
  }

  /**
   * Uses parseIsoMillis, a different parser from the one getStartDateMillis uses, so each field
   * must be in a format its own parser accepts; neither method falls back to the other.
   */
  public long getExpirationDateMillis() throws ParseException {
    return VasJsonParser.parseIsoMillis(this.expirationDate);
  }

  public long getStartDateMillis() throws ParseException {
    return VasJsonParser.parseIsoDate(this.startDate);
  }
}
