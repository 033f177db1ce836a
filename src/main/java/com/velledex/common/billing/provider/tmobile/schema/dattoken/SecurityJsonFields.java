/*
 * Holds one serverPublicKey string, set once at construction.
 */
package com.velledex.common.billing.provider.tmobile.schema.dattoken;

public class SecurityJsonFields
{
  public final String serverPublicKey;

  public SecurityJsonFields(final String theServerKey)
  {
    this.serverPublicKey = theServerKey;
  }
}
