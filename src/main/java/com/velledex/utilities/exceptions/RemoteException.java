package com.velledex.utilities.exceptions;

/**
 * A call to another process or a remote service failed (a communication error).
 */
@SuppressWarnings("serial")
public class RemoteException extends Exception {
    public RemoteException() {
    }

    public RemoteException(String message) {
        super(message);
    }

    public RemoteException(Throwable cause) {
        super(cause);
    }

    public RemoteException(String message, Throwable cause) {
        super(message, cause);
    }
}
