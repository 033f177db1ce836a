/*
 * Immutable holder for the id_token, access_token, expires_in and status strings, all assigned
 * once through the four-argument constructor.
 */
package com.velledex.common.billing.provider.tmobile.schema.poptoken;

public class PopTokenResponseJsonFields {

  public final String id_token;

  public final String access_token;

  /**
   * expires_in is a string, so callers parse it before any numeric use.
   */
  public final String expires_in;

  public final String status;

  public PopTokenResponseJsonFields(final String theIdToken,
      final String theAccessToken, final String theExpiry, final String theStatus) { 
    this.id_token = theIdToken;
    this.access_token = theAccessToken;
    this.expires_in = theExpiry;
    this.status = theStatus;
  }
}
