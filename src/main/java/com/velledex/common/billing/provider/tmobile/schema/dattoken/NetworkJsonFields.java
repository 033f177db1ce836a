/*
 * Immutable holder for an msisdn string and an imsi string, fixed at construction and read through
 * public fields.
 */
package com.velledex.common.billing.provider.tmobile.schema.dattoken;

public final class NetworkJsonFields
{

  public final String msisdn;
  public final String imsi;

  public NetworkJsonFields(String theMsisdn, String theImsi)
  {
    this.msisdn = theMsisdn;
    this.imsi = theImsi;
  }
}
