/*
 * Checked exception for a failed request that adds a display message and three flags: whether to
 * retry, whether it was a save conflict, and whether manual resolution is needed. Every
 * constructor leads into the six-argument one, and the shorter forms leave the display message
 * null and all three flags false.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class RequestFailedException extends Exception {
    private static final long serialVersionUID = 845969371862485768L;

    public RequestFailedException(String message) {
        this(message, null, false, false, false);
    }
    /**
     * Reuses the cause's message as this exception's message, so a null cause throws
     * NullPointerException here.
     */
    public RequestFailedException(Exception cause){
        this(cause.getMessage(), null, cause, false, false, false);
    }
    public RequestFailedException(String message, Exception cause){
        this(message, null, cause, false, false, false);
    }
    /**
     * Sets the flags and display message but no cause.
     */
    public RequestFailedException(String message, String displayMessage, boolean retryRequest, boolean isSaveConflict, boolean needsManualResolution)
    {this(message, displayMessage, null, retryRequest, isSaveConflict, needsManualResolution);}

    public RequestFailedException(String message, String displayMessage, Throwable cause, boolean retryRequest, boolean isSaveConflict, boolean needsManualResolution) {
        super(message, cause);
        _retryRequest = retryRequest;
        _displayMsg = displayMessage;
        _isSaveConflict = isSaveConflict;
        _needsManualResolution = needsManualResolution;
    }

    /**
     * Null unless it was set through one of the constructors that take flags.
     */
    public String getDisplayMessage(){
        return _displayMsg;
    }

    public boolean getIsSaveConflict(){
        return _isSaveConflict;
    }

    public boolean getRetryRequest(){
        return _retryRequest;
    }

    public boolean needsManualResolution() { return _needsManualResolution; }

    private String _displayMsg;
    private boolean _retryRequest;
    private boolean _isSaveConflict;
    private boolean _needsManualResolution;
}
