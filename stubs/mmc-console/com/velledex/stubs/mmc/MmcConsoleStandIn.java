/*
 * STAND-IN, not part of the app: a small management console (MMC) on 127.0.0.1 for tests.
 * It takes the app's console messages posted over HTTP (header block written by
 * app.stats3.MessageProtocol, XML content written by app.stats3.XStreamSerializer), decodes them
 * with the app's own message classes, keeps them, and answers as the console does: a
 * "SERVERA 1 200" header block with, for a "mobo" usage message, a MoboManagerResult that echoes
 * the accepted account usage, and to an agent's check for tasks (checkForPR) the next queued
 * AgentMessage (an admin's request, e.g. a problem report). A new agent's check-in (bootstrapCheckin) is
 * answered with the agentGuid and agentOid the console gives it. Client messages (the "VELLEDEX"
 * header block of a ClientControlMessage, such as the push token's "fcmToken") carry JSON, decoded
 * with the app's JsonParser into a ClientMessage of the method's item class; a "minimumRequiredVersion"
 * message is answered with the version a test set as the lowest the console accepts. The products a test
 * offered answer "getProducts", and their licences "getActiveLicense" (JSON): offers only, none of them paid
 * (each licence's expiration date is 0, which the app reads as expired). It can be told to refuse the next requests (HTTP 503) so tests can
 * see the client back off. The test that needs it starts it and puts its address into the app's
 * settings (PrefKey.MMC_ADDRESS / GlobalConfig.managementConsolePort).
 */
package com.velledex.stubs.mmc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.agent.messaging.model.MoboManagerResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.json.JsonParser;
import json.JsonMapper;
import app.stats3.MessageProtocol;
import app.stats3.XStreamSerializer;

public final class MmcConsoleStandIn implements AutoCloseable {

    /** One message as the stand-in received and decoded it. */
    public static final class Received {
        public final String method;
        public final Map<String, String> headers;
        public final Object content;

        Received(String method, Map<String, String> headers, Object content) {
            this.method = method;
            this.headers = headers;
            this.content = content;
        }
    }

    private final HttpServer server;
    private final XStreamSerializer serializer = new XStreamSerializer();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger refuseNext = new AtomicInteger();
    private final AtomicInteger agentOids = new AtomicInteger(1000);
    private volatile String minimumVersion;
    private final ConcurrentLinkedQueue<AgentMessage> agentMessages = new ConcurrentLinkedQueue<>();
    private final List<ProductForClient> products = new CopyOnWriteArrayList<>();
    private final List<ProductLicenseForClient> licenses = new CopyOnWriteArrayList<>();

    public MmcConsoleStandIn() throws IOException {
        serializer.aliasField("agentPluginSettingPropertyMap", AgentPluginSetting.class, "propertyMap");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String host() {
        return server.getAddress().getAddress().getHostAddress();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The answer to a later checkForPR: the tasks an admin gave this agent. */
    public void queueAgentMessage(AgentMessage message) {
        agentMessages.add(message);
    }

    /** The lowest app version the console accepts (answer to minimumRequiredVersion); null: none. */
    public void requireVersion(String version) {
        minimumVersion = version;
    }

    /** A product the console offers and its licences, unpaid. */
    public void offer(ProductForClient product, ProductLicenseForClient... productLicenses) {
        products.add(product);
        for (ProductLicenseForClient license : productLicenses) {
            license.setLicenseExpirationDate(0);
            licenses.add(license);
        }
    }

    /** The next n requests are answered with HTTP 503 and not kept. */
    public void refuseNext(int n) {
        refuseNext.set(n);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if (refuseNext.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        try {
            boolean client = new String(body, 0, Math.min(body.length, 8), StandardCharsets.UTF_8).equals("VELLEDEX");
            CommonControlMessage request = client ? new ClientControlMessage() : new AgentControlMessage();
            MessageProtocol.readMessage(new BufferedInputStream(new ByteArrayInputStream(body)), true, request, null);
            Map<String, String> headers = new LinkedHashMap<>();
            request.getRecognizedHeaders().forEach((k, v) -> headers.put(k.getToken(), String.valueOf(v)));
            headers.putAll(request.getUnrecognizedHeaders());
            String text = request.getContentText();
            Object content = text == null || text.isEmpty() ? null
                    : ClientControlMessage.CONTENT_TYPE_APPLICATION_JSON.equals(request.getContentType())
                    ? fromJson(text, ClientControlMessage.messageClasses.get(request.getRequestMethod()))
                    : serializer.fromXml(text);
            received.add(new Received(request.getRequestMethod(), headers, content));

            String answerXml = "";
            Map<String, String> answerHeaders = new LinkedHashMap<>();
            String contentType = "text/xml";
            if (ClientControlMessage.METHOD_GET_PRODUCTS.equals(request.getRequestMethod())
                    || ClientControlMessage.METHOD_GET_ACTIVE_LICENSE.equals(request.getRequestMethod())) {
                List<Object> items = new ArrayList<>();
                for (Object item : ClientControlMessage.METHOD_GET_PRODUCTS.equals(request.getRequestMethod()) ? products : licenses) {
                    if (item instanceof ProductForClient || ((ProductLicenseForClient) item).getProductId().equals(headers.get("productId"))) {
                        items.add(item);
                    }
                }
                answerXml = new JsonMapper().toJson(new ClientMessage<>(null, ClientResult.SUCCESSFUL, items));
                contentType = ClientControlMessage.CONTENT_TYPE_APPLICATION_JSON;
            } else if (AgentControlMessage.METHOD_BOOTSTRAP_CHECKIN.equals(request.getRequestMethod())) {
                answerHeaders.put("agentGuid", UUID.randomUUID().toString());
                answerHeaders.put("agentOid", String.valueOf(agentOids.incrementAndGet()));
            } else if (ClientControlMessage.METHOD_MINIMUM_REQUIRED_VERSION.equals(request.getRequestMethod())
                    && minimumVersion != null) {
                answerHeaders.put("minimumRequiredVersion", minimumVersion);
            } else if (content instanceof MoboManagerResult) {
                MoboManagerResult usage = (MoboManagerResult) content;
                MoboManagerResult answer = new MoboManagerResult();
                answer.setAgentGuid(usage.getAgentGuid());
                answer.setServerDateTimeMillis(System.currentTimeMillis());
                answer.setAccountUsageResultMap(usage.getAccountUsageResultMap());
                answerXml = serializer.toXml(answer);
            } else if (AgentControlMessage.METHOD_CHECK_FOR_PR.equals(request.getRequestMethod())) {
                AgentMessage tasks = agentMessages.poll();
                answerXml = tasks == null ? "" : serializer.toXml(tasks);
            }
            byte[] xml = answerXml.getBytes(StandardCharsets.UTF_8);
            if (xml.length > 0) {
                answerHeaders.put("contentType", contentType);
                answerHeaders.put("contentLength", String.valueOf(xml.length));
            }
            byte[] head = (client ? MessageProtocol.formatClientMessage("200", answerHeaders)
                    : MessageProtocol.formatServerAMessage("200", answerHeaders)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, head.length + xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(head);
                out.write(xml);
            }
        } catch (Exception e) {
            byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, msg.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(msg);
            }
        }
    }

    /** A client message's JSON: its items as the method's item class. */
    private static ClientMessage<Object> fromJson(String text, Class<?> itemClass) throws Exception {
        JSONArray items = new JSONObject(text).optJSONArray("itemList");
        List<Object> list = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            list.add(new JsonParser().fromJson(items.get(i).toString(), itemClass));
        }
        ClientMessage<Object> message = new ClientMessage<>();
        message.setItemList(list);
        return message;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
