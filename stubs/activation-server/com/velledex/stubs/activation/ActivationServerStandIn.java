/*
 * STAND-IN, not part of the app: the activation (registration) service of the authentication
 * providers, a sign-in service, on 127.0.0.1 for tests. An administrator issues activation codes
 * for users (issue); the app posts the code it was given to the configured "register" call
 * (AuthProviderConfig.api, WebApiConfig calls) as JSON {"activationInput": code}. A code that was
 * issued and not yet used is taken and answered 200 with {"userId": its user}; any other code gets
 * 403 with {"error": ...}. The test that needs it starts it and points the provider's register call
 * at it.
 */
package com.velledex.stubs.activation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivationServerStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> issued = new ConcurrentHashMap<>();

    public ActivationServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/register", this::register);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** An administrator's activation code for the user. */
    public void issue(String code, String userId) {
        issued.put(code, userId);
    }

    private void register(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String userId = issued.remove(new JSONObject(body).optString("activationInput"));
            status = userId == null ? 403 : 200;
            answer.put(userId == null ? "error" : "userId", userId == null ? "Unknown or used activation code" : userId);
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
