/*
 * Checked exception for failed database operations, created only with a message.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class DatabaseOperationsException extends Exception {
  public DatabaseOperationsException(String message) { super(message); }
}
