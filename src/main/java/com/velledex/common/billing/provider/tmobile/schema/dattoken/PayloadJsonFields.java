/*
 * Immutable aggregate of six strings plus nested NetworkJsonFields, DeviceJsonFields and
 * SecurityJsonFields objects, all assigned once by the single constructor and read as public
 * fields.
 */
package com.velledex.common.billing.provider.tmobile.schema.dattoken;

public class PayloadJsonFields
{

  public final String iss;
  public final String aud;
  public final String datEnrichmentType;
  public final NetworkJsonFields network;
  public final DeviceJsonFields device;
  /**
   * exp and iat are kept as strings, so a reader must parse them before any time arithmetic.
   */
  public final String exp;
  public final SecurityJsonFields security;
  public final String token_type;
  public final String iat;

  /**
   * Arguments map in order, with exp between device and security; nulls are stored as given.
   */
  public PayloadJsonFields(final String theIss, final String theAud,
      final String theDatEnrichType, final NetworkJsonFields theNetwork,
      final DeviceJsonFields theDevice, final String theExp,
      final SecurityJsonFields theSecurity, final String theType,
      final String theIat)
  {
    this.iss = theIss;
    this.aud = theAud;
    this.datEnrichmentType = theDatEnrichType;
    this.network = theNetwork;
    this.device = theDevice;
    this.exp = theExp;
    this.security = theSecurity;
    this.token_type = theType;
    this.iat = theIat;
  }
  
}
