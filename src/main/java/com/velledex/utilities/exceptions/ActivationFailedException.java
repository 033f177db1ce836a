/*
 * Checked exception for a failed activation, taking an optional message and cause; every
 * constructor only passes its arguments on to Exception.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class ActivationFailedException extends Exception {
	private static final long serialVersionUID = -6187926231765131381L;

	public ActivationFailedException(String message) {		super(message);}
	public ActivationFailedException(Throwable cause) {		super(cause);  }
	public ActivationFailedException(String message, Throwable cause) {	super(message, cause);}
	public ActivationFailedException() {}
}
