package billing2;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.HttpHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

import app.core.PreferenceApi;
import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpResponse;

/**
 * The HTTP exchange of the carrier billing clients (T-Mobile APIgee/VASP): the headers every
 * request carries and one request/response over the app's HttpHelper. The address is the one the
 * configuration gives (TmoBillingConfig); nothing here picks a host.
 */
public final class BillingHttp {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(BillingHttp.class.getSimpleName());

    private BillingHttp() {
    }

    /**
     * The headers of every request: the DAT token as bearer authorization, JSON accepted, and a
     * fresh transaction id. The callers add the app/brand/client ids and the workflow.
     */
    public static LinkedHashMap commonHeaders(String datToken, PreferenceApi settings) {
        LinkedHashMap headers = new LinkedHashMap();
        headers.put(Headers2.HeaderName.AUTHORIZATION.toString(), "Bearer " + datToken);
        headers.put("Accept", "application/json");
        headers.put("X-Transaction-ID", UUID.randomUUID().toString());
        return headers;
    }

    /**
     * Sends one request and returns the response, whatever its status (the callers judge it). A
     * negative timeout keeps the connection's defaults.
     */
    public static HttpResponse execute(Map headers, URL url, byte[] body, String method, int timeoutMillis)
            throws IOException, URISyntaxException {
        String uri = url.toURI().toString();
        ConnectionCallback request = new ConnectionCallback(method, uri, null, body);
        for (Object key : headers.keySet()) {
            Object value = headers.get(key);
            if (value != null) {
                request.getHeaders().addHeader(String.valueOf(key), String.valueOf(value));
            }
        }
        request.getHeaders().setHeader(Headers2.HeaderName.HOST, url.getHost());
        if (body != null) {
            request.getHeaders().setHeader(Headers2.HeaderName.CONTENT_LENGTH, Integer.toString(body.length));
        }
        HttpURLConnection conn = HttpHelper.openConnection(url, method, timeoutMillis);
        LOG.debug("billing request: {} {}", method, uri);
        return HttpHelper.makeRequest(conn, request);
    }
}
