/*
 * Checked exception for an invalid argument, created only with a message.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
