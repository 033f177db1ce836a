package com.valsaro.networkhandler.operations;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import java.net.InetSocketAddress;

import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Requests of the identity SDK's network callables. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkCallableTest {

    @Test
    public void oneCallableNotFollowingRedirectsLeavesTheOthersFollowing() throws Exception {
        AsdkContextProvider.initializeContextIfNeeded(RuntimeEnvironment.getApplication());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/here");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/here", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/moved";
            new NetworkCallable<Object>().setFollowRedirects(false);

            Response response = (Response) new NetworkCallable<Object>().applyUrl(url).applyNumberOfRetries(1).call();

            assertEquals(200, response.code());
            response.close();
        } finally {
            server.stop(0);
        }
    }
}
