/*
 * An exception that carries an `SmfErrorResponse`, which wraps a list of `SmfError` entries, and
 * optionally an inner exception. Static factories build the single-error cases: an arbitrary
 * error, a null-subscriber error and test or simulated failures. `toString` reports the most
 * specific detail available.
 */
package com.velledex.common.billing.provider.smf;

import app.core.billing.common.smf.response.SmfErrorResponse;

import java.util.Arrays;
import java.util.List;

public class SmfErrorException extends Exception {
    private SmfErrorResponse response;
    private Exception innerException;

    public final static int SIMULATE_GET_FEATURE_FAILURE_CODE = -9999;
    public final static String SIMULATE_GET_FEATURE_FAILURE_MESSAGE = "simulate get featureInfo message";


    public SmfErrorException(SmfErrorResponse responseIn) {
        // The exception message is the error list's `toString`, so `responseIn` and its `errors`
        // list must be non-null here.
        super(responseIn.errors.toString());
        response = responseIn;
    }

    public SmfErrorException(SmfErrorResponse responseIn, Exception innerException) {
        super(responseIn.errors.toString());
        response = responseIn;
        this.innerException = innerException;
    }


    /**
     * Builds a message-only exception; `response` stays null, so `getErrorResponse` returns null
     * and `toString` falls back to the message.
     */
    public SmfErrorException(String msg) {
        super(msg);
    }

    public static SmfErrorException getException(int errorCode, String friendlyDescription, String systemMessage, String systemCode) {
        SmfErrorResponse response;
        // Wraps a single `SmfError` in a fixed-size list; `systemMessage` fills both the third and
        // fourth constructor arguments.
        List<SmfError> errors = Arrays.asList(new SmfError(errorCode, friendlyDescription, systemMessage, systemMessage, systemCode));
        response = new SmfErrorResponse(errors);
        return new SmfErrorException(response);
    }

    public static SmfErrorException getNullSubscriberErrorException() {
        return SmfErrorException.getException(9, null, SmfError.NULL_SUBSCRIBER_MESSAGE, SmfError.NULL_SUBSCRIBER_SYSTEM_CODE);
    }

    public static SmfErrorException getSimulateFeatureInfoErrorException() {
        return SmfErrorException.getTestException(SIMULATE_GET_FEATURE_FAILURE_MESSAGE, SIMULATE_GET_FEATURE_FAILURE_CODE);
    }

    public static SmfErrorException getTestException(String systemMessage, int errorCode) {
        SmfErrorResponse response;

        // Fixed placeholder texts fill the friendly description, second message and system code;
        // only the code and first message vary per call.
        List<SmfError> errors = Arrays.asList(new SmfError(errorCode, "testFriendlyDescription", systemMessage, "testSystemMessage", "testSystemCode"));
        response = new SmfErrorResponse(errors);
        return new SmfErrorException(response);
    }

    /**
     * Calls no message-taking super constructor, so `getMessage` is null here and `toString`
     * reports the error list instead.
     */
    public SmfErrorException(SmfError error) {
        List<SmfError> smfErrors = Arrays.asList(error);
        response = new SmfErrorResponse(smfErrors);
    }

    public SmfErrorResponse getErrorResponse() {
        return response;
    }

    public Exception getInnerException() {
        return innerException;
    }

    /**
     * Reports in priority order: the inner exception first, then the response's errors, then the
     * message, then the bare class label when all three are null.
     */
    public String toString() {
        if (innerException != null)
            return innerException.toString();
        if (response != null)
            return response.errors.toString();
        if (getMessage() != null)
            return "SmfErrorException message=" + getMessage();

        return "SmfErrorException";
    }

}
