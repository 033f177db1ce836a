/*
 * Carries the end date and purchase id of a concluded subscription, and turns the end date string
 * into a millisecond value when asked.
 */
package com.velledex.common.billing.provider.dish.schema;

import java.text.ParseException;

import billing.dlp.VasJsonParser;

public class VasSubscriptionConcludeResponseJsonFields {

  public String endDate;
  public String purchaseId;

  public VasSubscriptionConcludeResponseJsonFields(String endDate, String purchaseId) {
    this.endDate = endDate;
    this.purchaseId = purchaseId;
  }

  /**
   * Parses on every call with no caching, and a malformed endDate reaches the caller as
   * ParseException.
   */
  public long getEndDateMillis() throws ParseException {
    return VasJsonParser.parseIsoDate(this.endDate);
  }
}
