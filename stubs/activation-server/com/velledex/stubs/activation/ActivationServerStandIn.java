/*
 * STAND-IN, not part of the app: the activation (registration) service of the authentication
 * providers, a sign-in service, on 127.0.0.1 for tests. An administrator issues activation codes
 * for users (issue); the app posts the code it was given to the configured "register" call
 * (AuthProviderConfig.api, WebApiConfig calls) as JSON {"activationInput": code}. A code that was
 * issued and not yet used is taken and answered 200 with {"userId": its user}; any other code gets
 * 403 with {"error": ...}. A user who has no code asks for an invite: the app posts the user's
 * address to the "requestinvite" call the same way; an address of a known user (know) is answered 200
 * with {"invited": address} (the invite goes out by email), any other address 404 with {"error": ...}.
 * The test that needs it starts it and points the provider's calls at it.
 */
package com.velledex.stubs.activation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivationServerStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final Set<String> users = ConcurrentHashMap.newKeySet();

    public ActivationServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/register", this::register);
        server.createContext("/requestinvite", this::requestInvite);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** An administrator's activation code for the user. */
    public void issue(String code, String userId) {
        issued.put(code, userId);
    }

    /** A user the administrator enrolled, by address. */
    public void know(String address) {
        users.add(address);
    }

    private void requestInvite(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String address = new JSONObject(body).optString("activationInput");
            status = users.contains(address) ? 200 : 404;
            answer.put(status == 200 ? "invited" : "error", status == 200 ? address : "No user with the address " + address);
        } catch (JSONException e) {
            status = 400;
        }
        answer(exchange, status, answer);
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
        answer(exchange, status, answer);
    }

    private static void answer(HttpExchange exchange, int status, JSONObject answer) throws IOException {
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
