/*
 * Holds a single HTTP request, with its URL, port, callback data and pinning settings, and runs it
 * through an HttpEngine. The constructor parses the URL and builds a ConnectionCallback. execute
 * creates the target lazily in connectTarget and passes everything to executeWithRetries.
 * configure reuses the object for a new URL after dropping the old target, and close or finalize
 * release the target.
 */
package app.headers;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Set;
import java.util.concurrent.TimeoutException;

public class HttpRequest implements HttpRequestApi{
    public URL url;
    public int port;
    public ConnectionCallback requestData;
    public ConnectionVerifier pinning;
    public Set pinnedHashes;
    public boolean secure;
    public String pathPrefix;
    public String queryString;
    public ClosableResource target;
    /**
     * -1 means the body's length is used at execute time; configure sets 0 for HEAD so that no
     * body is written.
     */
    public int contentLength = -1;
    /**
     * Shared by every HttpRequest built with the constructor; setEngine replaces it for one
     * instance only.
     */
    public static HttpEngine DEFAULT_ENGINE;
    public HttpEngine engine;

    static {
        DEFAULT_ENGINE = new DefaultHttpEngine();
    }

    public HttpRequest(String method, String uri, String contentType, byte[] requestData) throws MalformedURLException {
        engine = DEFAULT_ENGINE;
        initialize(method, uri, contentType, requestData);
    }

    @Override
    public HttpResponse execute(long timeout, HttpEngine.RequestOption... options) throws IOException, ParseException, TimeoutException {
        connectTarget();
        // An explicit contentLength wins; otherwise the body length is used, or 0 when there is no
        // body.
        return engine.executeWithRetries(target, (ConnectionCallback)requestData,
                timeout, HttpEngine.RequestOption.toFlags(options), contentLength == -1 ? (requestData.getBody() == null ? 0 : requestData.getBody().length) : contentLength, (ConnectionVerifier)pinning,pinnedHashes,null);
    }

    @Override
    public ConnectionCallback getRequestData() {
        return requestData;
    }

    public synchronized void close() {
        if (target != null) {
            target.close();
            target = null;
        }
    }

    /**
     * Creates the target once; later calls reuse it until close or configure clears it.
     */
    public final synchronized void connectTarget() {
        if (target == null) {
            target = engine.createTarget(url.getProtocol(), url.getHost(), port, pathPrefix, queryString, secure);
        }
    }

    public void setEngine(HttpEngine engine) {
        this.engine = engine;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    public void setPinning(ConnectionVerifier pinning, Set<String> hashes) {
        this.pinning = pinning;
        this.pinnedHashes = hashes;
    }

    public void configure(String method, String uri, ConnectionCallback connectionCallback) throws MalformedURLException {
        // Drops the previous target so the next execute builds one for the newly parsed URL.
        close();
        parseUrl(uri);
        requestData = (ConnectionCallback)connectionCallback;
        // Pre-cook any needed special options
        if (method.equalsIgnoreCase("HEAD")) {
            setContentLength(0);
        } else {
            setContentLength(-1);
        }

    }

    public void initialize(String method, String uri, String string, byte[] stringBytes) throws MalformedURLException {
        // The URL is parsed first so that url.getFile() can supply the path and query for the new
        // ConnectionCallback.
        parseUrl(uri);

        configure(method, uri, new ConnectionCallback(method, url.getFile(),string,stringBytes));
    }



    public final void parseUrl(String uri) throws MalformedURLException {
        // Pull a bunch of stuff from the URL
        url = new URL(uri);

        // With no explicit port the protocol default is used, for example 443 for an https URL
        // that names no port.
        if (url.getPort() == -1) {
            port = url.getDefaultPort();
        }
        else {
            port = url.getPort();
        }


    }


    @Override
    public String toString() {
        return requestData.toString();
    }

}
