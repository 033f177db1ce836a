/*
 * Holds the customer account reference fields as public strings, one per JSON field. The
 * seven-argument constructor leaves subscriptionId null, and the eight-argument one delegates to
 * it before setting subscriptionId.
 */
package com.velledex.common.billing.provider.dish.schema;

public class CustomerAccountRefJsonFields {

  public String msisdn;
  public String iccid;
  public String mccmnc;
  public String gid1;
  public String gid2;
  public String brandName;
  public String id;
  public String subscriptionId; // nullable

  public CustomerAccountRefJsonFields(String msisdn, String iccid, String mccmnc, String gid1, String gid2, String brandName, String id) {
    this.msisdn = msisdn;
    this.iccid = iccid;
    this.mccmnc = mccmnc;
    this.gid1 = gid1;
    this.gid2 = gid2;
    this.brandName = brandName;
    this.id = id;
  }

  /**
   * Chains to the seven-argument constructor first, so the shared fields are set in one place
   * before subscriptionId is assigned.
   */
  public CustomerAccountRefJsonFields(String msisdn, String iccid, String mccmnc, String gid1, String gid2, String brandName, String id, String subscriptionId) {
    this(msisdn, iccid, mccmnc, gid1, gid2, brandName, id);
    this.subscriptionId = subscriptionId;
  }
}
