package com.velledex.agent.messaging;

/**
 * A console message that breaks the protocol: bad first line, header or content.
 */
public class MessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageException(String message) {
        super(message);
    }

    public MessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
