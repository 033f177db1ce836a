package com.velledex.utilities;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.common.config.MoboConfigInstance;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;

import app.core.PreferenceApi;
import app.core.PrefsStore;
import app.headers.ConnectionVerifier;
import app.headers.HttpEngine;
import app.stats3.MessageProtocol;

/**
 * Sends one control message to the management console and reads its answer
 * (ControlMessageFactory.buildMessage). The message is the protocol's header block
 * (MessageProtocol.formatServerAMessage for an AgentControlMessage, formatClientMessage
 * otherwise) followed by the payload, posted over HTTP to the console address; the answer body is
 * read with MessageProtocol.readResponse into the message passed in, which is returned.
 */
public final class ControlMessageBuilder {

    private ControlMessageBuilder() {
    }

    /**
     * @param method         the console method, e.g. "fcmToken" or "checkForPR"
     * @param address        the console address (PrefKey.MMC_ADDRESS): a host, host:port or a URL;
     *                       without a port the configured managementConsolePort is used
     * @param headers        header name to value, written in the header block
     * @param payload        the content, may be null
     * @param old            the message that receives the answer; its class picks the protocol
     * @param errorHandler   told of a failed exchange, may be null
     * @param transport      the program's HTTP engine (unused by this sender)
     * @param verifier       checks an HTTPS connection's host names, may be null
     */
    public static CommonControlMessage build(String method, String address, Map headers, byte[] payload,
            boolean connectionSuccessful, long timestampStart, CommonControlMessage old,
            SimpleCallbackAPI errorHandler, HttpEngine transport, ConnectionVerifier verifier, Logger logger,
            PreferenceApi globalPrefs) throws IOException, MessageException, TimeoutException {
        if (old == null) {
            throw new IllegalArgumentException("No message to read the console answer into");
        }
        if (address == null || address.trim().isEmpty()) {
            throw new IOException("Management console address is not set");
        }
        String head = old instanceof AgentControlMessage
                ? MessageProtocol.formatServerAMessage(method, headers)
                : MessageProtocol.formatClientMessage(method, headers);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(head.getBytes(StandardCharsets.UTF_8));
        if (payload != null) {
            body.write(payload);
        }

        URL url = consoleUrl(address.trim());
        int timeout = MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            if (timeout > 0) {
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
            }
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(body.size());
            connection.connect();
            if (connection instanceof HttpsURLConnection && verifier != null
                    && !verifier.verifyConnection((HttpsURLConnection) connection, Collections.singleton(url.getHost()))) {
                throw new IOException("Management console connection not verified: " + url.getHost());
            }
            try (OutputStream out = connection.getOutputStream()) {
                body.writeTo(out);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Management console answered HTTP " + status + " to " + method);
            }
            logger.debug("{} sent to {} in {} ms", method, url, System.currentTimeMillis() - timestampStart);
            PrefsStore prefsStore = globalPrefs instanceof PrefsStore ? (PrefsStore) globalPrefs : null;
            return MessageProtocol.readResponse(new BufferedInputStream(connection.getInputStream()), old, prefsStore);
        } catch (SocketTimeoutException e) {
            if (errorHandler != null) {
                errorHandler.callback(e);
            }
            TimeoutException timeoutException = new TimeoutException(method + " to " + url + " timed out");
            timeoutException.initCause(e);
            throw timeoutException;
        } catch (IOException | MessageException e) {
            if (errorHandler != null) {
                errorHandler.callback(e);
            }
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /** http://address:managementConsolePort/ unless the address names its own scheme or port. */
    public static URL consoleUrl(String address) throws MalformedURLException {
        if (address.contains("://")) {
            return new URL(address);
        }
        if (address.indexOf(':') > 0 && address.indexOf(':') == address.lastIndexOf(':')) {
            return new URL("http://" + address + "/");
        }
        int port = MoboConfigInstance.get().getGlobal().getManagementConsolePort();
        return new URL("http", address, port, "/");
    }
}
