/*
 * Builds CommonControlMessage objects by passing request details to ControlMessageBuilder.build,
 * together with a process-wide engine, session and logger. The engine and session live in static
 * fields that the constructor sets, and every build path reads them from there. Construct an
 * instance before calling the static createMessage; until then it passes null for both. The
 * instance methods differ only in where the timestamp comes from.
 */
package app.core;

import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;
import app.stats3.HttpTransport;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.utilities.logging.MoboLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Builds control messages using the shared transport and session.
 */
public final class ControlMessageFactory {
    /**
     * Shared by every instance and by the static createMessage. Only the constructor writes these
     * fields.
     */
    public static HttpEngine transport;
    public static ConnectionVerifier session;
    public static final Logger logger =
        MoboLogger.INSTANCE.getLogger(ControlMessageFactory.class.getSimpleName());

    /**
     * The first construction fixes the engine and session. Any later construction must pass the
     * very same objects, compared by identity, or the checks fail. The assignment after each check
     * writes back the same value.
     */
    public ControlMessageFactory(HttpEngine headerEngine, ConnectionVerifier session) {
        Preconditions2.check(null == ControlMessageFactory.transport ||
            ControlMessageFactory.transport == headerEngine);
        ControlMessageFactory.transport = headerEngine;

        Preconditions2.check(null == ControlMessageFactory.session ||
            ControlMessageFactory.session == session);
        ControlMessageFactory.session = session;
    }

    public HttpTransport getDefaultListener() {
        return null;
    }

    /** Returns the address as reported by InetAddress.getLocalHost() */
    public static String getLocalAddress() {
        String localAddress;
        try {
            // Gives the local host's textual IP. On UnknownHostException it logs the error and
            // returns an empty string instead of throwing.
            localAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logger.error("Registering with MMC.", e);
            localAddress = "";
        }
        return localAddress;
    }

    /**
     * Static form of buildMessageNow: the timestamp is the current time when this is called. It
     * uses whatever transport and session the constructor last stored.
     */
    public static CommonControlMessage createMessage(String origUrl,
                                                     String origMethod,
                                                     Map headers,
                                                     byte[] payload,
                                                     boolean connectionSuccessful,
                                                     CommonControlMessage old,
                                                     PreferenceApi globalPrefs)
            throws java.io.IOException, com.velledex.agent.messaging.MessageException,
            java.util.concurrent.TimeoutException {
        return com.velledex.utilities.ControlMessageBuilder.build(origUrl, origMethod, headers, payload,
                connectionSuccessful, System.currentTimeMillis(), old, null, transport, session, logger,
                globalPrefs);
    }

    /**
     * timestampStart is handed to the builder unchanged, so the caller decides which moment the
     * message records, for example a time taken before the request was sent.
     */
    public CommonControlMessage buildMessage(String origUrl,
                                             String origMethod,
                                             Map headers,
                                             byte[] payload,
                                             boolean connectionSuccessful,
                                             long timestampStart,
                                             CommonControlMessage old,
                                             PreferenceApi globalPrefs)
            throws java.io.IOException, com.velledex.agent.messaging.MessageException,
            java.util.concurrent.TimeoutException {
        return com.velledex.utilities.ControlMessageBuilder.build(origUrl, origMethod, headers, payload,
                connectionSuccessful, timestampStart, old, null, transport, session, logger, globalPrefs);
    }

    public CommonControlMessage buildMessageNow(String origUrl,
                                                String origMethod,
                                                Map headers,
                                                byte[] payload,
                                                boolean connectionSuccessful,
                                                CommonControlMessage old,
                                                PreferenceApi globalPrefs)
            throws java.io.IOException, com.velledex.agent.messaging.MessageException,
            java.util.concurrent.TimeoutException {
        // Same as buildMessage with the timestamp taken now. Results match createMessage apart
        // from the call being made through an instance.
        return buildMessage(origUrl, origMethod, headers, payload,
                connectionSuccessful, System.currentTimeMillis(), old, globalPrefs);
    }
}
