/*
 * Checked exception signalling that something already exists, with an optional detail message.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class AlreadyExistsException extends Exception {
    private static final long serialVersionUID = -665058251142791334L;

    public AlreadyExistsException() {}
    public AlreadyExistsException(String detailMessage) {
        super(detailMessage);
    }
}
