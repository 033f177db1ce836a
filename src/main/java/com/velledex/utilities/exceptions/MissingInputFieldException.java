/*
 * Checked exception for a missing input field, created only with a message.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class MissingInputFieldException extends Exception {
    public MissingInputFieldException(String message) {
        super(message);
    }
}
