/*
 * Checked exception for file-handling failures, built from a message, a cause, or both.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class OtherFileHandlingException extends Exception {
    public OtherFileHandlingException(String message) { super(message); }
    public OtherFileHandlingException(Throwable cause) { super(cause); }
    public OtherFileHandlingException(String message, Throwable cause) { super(message, cause); }
}
