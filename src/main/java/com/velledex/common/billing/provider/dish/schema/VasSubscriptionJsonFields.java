/*
 * Holds the mso, msisdn and productId strings of a subscription request, set once by the
 * constructor with no checks.
 */
package com.velledex.common.billing.provider.dish.schema;

public class VasSubscriptionJsonFields {

  public String mso;
  public String msisdn;
  public String productId;

  public VasSubscriptionJsonFields(String mso, String msisdn, String productId) {
    this.mso = mso;
    this.msisdn = msisdn;
    this.productId = productId;
  }
}
