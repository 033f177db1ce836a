package app.agent;

import java.net.MalformedURLException;

import app.headers.HttpRequest;

/**
 * A request the agent sends through the engine's HTTP stack (app.cache3.ProxyWorker builds its
 * configured and plain requests with it): an HttpRequest on the default engine.
 */
public class AsdkAgentKtImpl extends HttpRequest {

    public AsdkAgentKtImpl(String method, String url, String contentType, byte[] data) throws MalformedURLException {
        super(method, url, contentType, data);
    }
}
