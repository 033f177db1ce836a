/*
 * Immutable holder for a cnf string and an imei string, both set once by the constructor.
 */
package com.velledex.common.billing.provider.tmobile.schema.dattoken;

public class DeviceJsonFields
{
  public final String cnf;
  public final String imei;

  public DeviceJsonFields(String theCnf, String theImei)
  {
    this.cnf = theCnf;
    this.imei = theImei;
  }
}
