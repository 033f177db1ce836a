package com.velledex.utilities.exceptions;

/**
 * Exception thrown whenever a preference is in an illegal state.
 */
public class IllegalPreferenceStateException extends Exception {
  /**
   * Checked exception with message only; no cause constructor exists.
   */
  public IllegalPreferenceStateException(String message) { super(message); }
}
