package testsupport;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import org.robolectric.RuntimeEnvironment;

/**
 * A carrier token and identity service on 127.0.0.1 for the DAT and push tests: each path answers with the status and
 * body its test gives for the request body (a GET: for its path) and counts its calls; the environment config points
 * the agent's keys at it.
 */
public final class DatServiceStandIn implements AutoCloseable {
    private final HttpServer server;
    /** The service's key pair: the DAT carries its public key, the service decrypts with the private one. */
    public final java.security.KeyPair key;
    /** The last request body each path received. */
    public final java.util.Map<String, String> bodies = new java.util.concurrent.ConcurrentHashMap<>();

    public DatServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            key = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** Serves {@code body} with {@code status} at {@code path}, configured as {@code key} of {@code env}. */
    public AtomicInteger serve(String env, String key, String path, int status, String body) {
        return respond(env, key, path, request -> java.util.Map.entry(status, body));
    }

    /** As above, with the status {@code statusFor} gives for the request body. */
    public AtomicInteger serve(String env, String key, String path, ToIntFunction<String> statusFor, String body) {
        return respond(env, key, path, request -> java.util.Map.entry(statusFor.applyAsInt(request), body));
    }

    /** Serves at {@code path}, configured as {@code key} of {@code env}, the status and body {@code answer} gives for each request body. */
    public AtomicInteger respond(String env, String key, String path,
                               java.util.function.Function<String, java.util.Map.Entry<Integer, String>> answer) {
        AtomicInteger calls = new AtomicInteger();
        server.createContext(path, exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // a request without a body (a GET) is known by its path
            request = request.isEmpty() ? exchange.getRequestURI().getPath() : request;
            bodies.put(path, request);
            java.util.Map.Entry<Integer, String> reply = answer.apply(request);
            byte[] bytes = reply.getValue().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.getKey(), bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            calls.incrementAndGet();
        });
        configure(env, key, path);
        return calls;
    }

    /** As {@link #respond}, at the path of the address the shipped settings give {@code key} of {@code env}. */
    public AtomicInteger respondAtShipped(String env, String key,
                               java.util.function.Function<String, java.util.Map.Entry<Integer, String>> answer) throws Exception {
        return respond(env, key, java.net.URI.create(EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(env, key)).getPath(), answer);
    }

    private void configure(String env, String key, String path) {
        try {
            // the shipped settings first: a later read of a key not yet stored would load them over this one
            EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(env, key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeString("ASDK_ENVIRONMENT_" + env + "_" + key,
                "http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    /**
     * A web page of the identity service at {@code path}, configured as {@code key} of {@code env}: it ends its flow
     * as the real pages do, redirecting to the location {@code redirectFor} gives for the query it was opened with.
     */
    public void page(String env, String key, String path, Function<String, String> redirectFor) {
        server.createContext(path, exchange -> {
            bodies.put(path, String.valueOf(exchange.getRequestURI().getRawQuery()));
            exchange.getResponseHeaders().add("Location", redirectFor.apply(exchange.getRequestURI().getRawQuery()));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        configure(env, key, path);
    }

    /** Runs the main looper until {@code done} holds (the SDK answers from its network threads). */
    public static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue(done.getAsBoolean());
    }

    /** Context, key store and automatic time (so DAT expiry reads the system clock). */
    public static void setUpSdk() {
        FakeAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        // each test has its own application: the SDK keeps the first context it is given
        AsdkContextProvider.Companion.setContext(context);
        // earlier tests (the program's start among them) may have made the SDK's shared agents for another environment
        com.valsaro.datsdk.dat.DatAgentImpl.Companion.setInstance(null);
        try {
            java.lang.reflect.Field shared = com.valsaro.datsdk.DatSdkAgentImpl.class.getDeclaredField("datSdkAgentImpl");
            shared.setAccessible(true);
            shared.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
    }

    /** An unsigned DAT of the given enrichment type ("EAP-AKA", "networkIp", else LDAT) expiring at {@code expSeconds}. */
    public static String dat(String enrichment, long expSeconds) {
        return dat(enrichment, expSeconds, null);
    }

    /** As above, carrying the service's public key (Base64 X.509) that the SDK encrypts passwords for. */
    public static String dat(String enrichment, long expSeconds, String serverPublicKey) {
        String body = "{\"iss\":\"test\",\"datEnrichmentType\":\"" + enrichment + "\",\"exp\":" + expSeconds
                + ",\"iat\":" + (System.currentTimeMillis() / 1000)
                + (serverPublicKey == null ? "" : ",\"security\":{\"serverPublicKey\":\"" + serverPublicKey + "\"}") + "}";
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), flags) + ".sig";
    }

    /** The service's answer carrying {@code dat}. */
    public static String answer(String dat) {
        return "{\"networkDat\":\"" + dat + "\",\"transId\":\"t-1\"}";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
