/*
 * Unchecked exception for a failed DnsReader instantiation; as a RuntimeException, callers need
 * not declare or catch it.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class DnsReaderInstantiationException extends RuntimeException {
	public DnsReaderInstantiationException(){ super();}
	public DnsReaderInstantiationException(String message){ super(message);}
	public DnsReaderInstantiationException(Throwable cause){super(cause);}
	
	public DnsReaderInstantiationException(String message, Throwable cause) {
		super(message, cause);
	}
}
