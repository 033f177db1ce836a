/*
 * Sends one HTTP request over a newly opened socket, unless the subclass reports the network as
 * captive. fetch first asks isCaptive, then takes a connector from getSocketOptions and opens a
 * plain or TLS socket to the URL's host and port. It sends the request through HttpHelper and
 * closes the socket whether the request succeeds or fails. Subclasses supply the captive decision
 * and the connector.
 */
package com.velledex.proxyserver;

import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.HttpHelper;
import com.velledex.web.net.SecureSockets;
import com.velledex.web.net.SecureSockets.SocketConnector;

import app.headers.ConnectionCallback;
import app.headers.HttpResponse;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

public abstract class AbstractCaptivePortalTester implements CaptivePortalTester {
    public static final MelvinorLogger LOGGER = MoboLogger.INSTANCE.getLogger(AbstractCaptivePortalTester.class.getSimpleName());

    @Override
    public HttpResponse fetch(URL url, ConnectionCallback request, int connectTimeout, int readTimeout) throws CaptivePortalDetectedException, NotFoundException, IOException {
        // The captive check runs before any socket is opened, so a captive result throws without
        // connecting.
        if (isCaptive()) {
            throw new CaptivePortalDetectedException("Network detected as captive");
        }
        
        SocketConnector socketConnector = getSocketOptions();
        
        try {
            // A port of -1 means the URL has no explicit port, so the protocol default is used,
            // e.g. 443 for https. TLS is chosen when the protocol is https, ignoring case.
            Socket socket = SecureSockets.createSocketWithConnector(url.getHost(), (url.getPort() == -1) ? url.getDefaultPort() : url.getPort(), 
            		url.getProtocol().equalsIgnoreCase("https"), connectTimeout, readTimeout, socketConnector);
            try {
                return HttpHelper.sendRequest(request, socket);
 
            } finally {
                // Close errors are only logged, so they cannot replace the response or the
                // exception from sendRequest.
                try {
                    socket.close();
                } catch (Exception e) {
                    LOGGER.warn("Error closing socket: {}", e.getMessage());
                }
            }
        } catch (UnknownHostException e) {
            // Rethrown unchanged so callers still see UnknownHostException; CaptivePortalHandler
            // reads it as no network available.
            throw e;
        } catch (RuntimeException e) {
            // Runtime failures become IOException carrying only the message; the cause and stack
            // trace are not kept.
            throw new IOException(e.getMessage());
        }
    }
    
    public abstract boolean isCaptive();
    public abstract SocketConnector getSocketOptions() throws NotFoundException;
}
