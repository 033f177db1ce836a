/*
 * Checked exception for configuration problems, created with or without a message.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class ConfigurationException extends Exception {
	private static final long serialVersionUID = -2535156726228855704L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException() {}
}
