/*
 * Checked exception for another VPN running, with an optional message.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class OtherVpnRunningException extends Exception {
  public OtherVpnRunningException() {} 
  public OtherVpnRunningException(String message) {super(message);}
}
