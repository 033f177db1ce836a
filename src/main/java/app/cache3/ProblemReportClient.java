package app.cache3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SecureSockets.SocketPreparer;

import app.headers.ConnectionCallback;
import app.headers.HttpEngine;
import app.json.JsonParser;
import app.stats3.HttpTransport;

/**
 * Sends a problem report to the report server as a form upload: the subclass writes the form body
 * and its Content-Type, this class posts it through the transport and retries failed sends.
 */
public abstract class ProblemReportClient {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(ProblemReportClient.class.getName());
    /** Report timeout of one send, in milliseconds. */
    public static final long SEND_TIMEOUT_MS = 60 * 1000L;

    public static JsonParser config;
    public static HttpEngine engine;

    public abstract ByteArrayOutputStream writeMultipartBody(Map<String, Object> formKeyVals, String boundary) throws IOException;

    public abstract ConnectionCallback createProblemReportRequest(URL url, Map<String, Object> formKeyVals) throws FileNotFoundException, UnsupportedEncodingException;

    public abstract HttpResponse sendProblemReport(String userGuid, Map<String, Object> formParams, Map<String, String> customParams,
                                                   HttpTransport transport, SocketPreparer preparer, SimpleCallbackAPI statusListener,
                                                   int retryCount, boolean compress);

    public abstract void addContentTypeHeader(Map<String, String> headers, String boundary);

    /** Appends the file's bytes to the body. */
    public static void copyFile(OutputStream body, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[16 * 1024];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
        }
    }

    /**
     * Posts the form to the report URL (reportUrl) with the custom headers and the Content-Type of
     * the boundary; the body is gzipped when compress is set. A send that does not succeed is tried
     * again, up to retryCount more times. The status listener gets the final result.
     */
    public HttpResponse sendMultipartReport(String reportUrl, Map<String, Object> formParams, Map<String, String> customParams,
                                            HttpTransport transport, SocketPreparer preparer, SimpleCallbackAPI statusListener,
                                            int retryCount, boolean compress, String boundary) {
        HttpResponse result = HttpResponse.FAILURE;
        try {
            URL url = new URL(reportUrl);
            Map<String, String> headers = new LinkedHashMap<String, String>();
            if (customParams != null) {
                headers.putAll(customParams);
            }
            addContentTypeHeader(headers, boundary);
            byte[] body = writeMultipartBody(formParams, boundary).toByteArray();
            if (compress) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(body);
                }
                body = zipped.toByteArray();
                headers.put("Content-Encoding", "gzip");
            }
            if (transport == null) {
                // no transport given (every caller of ProblemReports passes none): the report goes through the HTTP engine
                for (int attempt = 0; attempt <= Math.max(0, retryCount) && result != HttpResponse.SUCCESS; attempt++) {
                    result = postThroughEngine(url, headers, body, preparer);
                }
            } else if (!transport.isRequestAllowed(reportUrl)) {
                log.warn("Problem report not allowed to {}", reportUrl);
            } else {
                for (int attempt = 0; attempt <= Math.max(0, retryCount); attempt++) {
                    result = transport.sendRequest(url, headers, body, SEND_TIMEOUT_MS, "POST", null);
                    if (result == HttpResponse.SUCCESS || result == HttpResponse.ASYNC) {
                        break;
                    }
                    log.warn("Problem report send failed ({} of {}): {}", attempt + 1, retryCount + 1, result);
                }
            }
        } catch (MalformedURLException e) {
            log.error("Bad problem report URL: {}", reportUrl);
        } catch (IOException e) {
            log.error("Unable to build problem report", e);
        }
        if (statusListener != null) {
            statusListener.callback(result);
        }
        return result;
    }

    /** Posts the body to the URL with the engine ({@link #engine}); SUCCESS on a 2xx answer. */
    public static HttpResponse postThroughEngine(URL url, Map<String, String> headers, byte[] body, SocketPreparer preparer) {
        StringBuilder headerText = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            headerText.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        boolean secure = "https".equals(url.getProtocol());
        try {
            app.headers.HttpResponse answer = engine.execute(
                    engine.createTargetWithPinning(url.getProtocol(), url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort(),
                            url.getPath(), url.getQuery(), secure, preparer),
                    new ConnectionCallback("POST", url.getFile(), headerText.toString(), body), SEND_TIMEOUT_MS, 0, null, null, null);
            int status = answer.getStatusLine().getStatusCode();
            return status >= 200 && status < 300 ? HttpResponse.SUCCESS : HttpResponse.FAILURE;
        } catch (Exception e) {
            log.warn("Problem report to {} failed: {}", url, e.toString());
            return HttpResponse.FAILURE;
        }
    }

    /** The completion of a submitted report: logs the outcome, as a warning when a user's report failed. */
    public static SimpleCallbackAPI createSubmissionCompletion(final boolean isUserInitiated, final UiHelper cacheManager) {
        return new SimpleCallbackAPI() {
            @Override
            public void callback(Object result) {
                if (result == HttpResponse.SUCCESS || result == HttpResponse.ASYNC) {
                    log.info("Problem report submitted: {} userInitiated={}", result, isUserInitiated);
                } else if (isUserInitiated) {
                    log.warn("Problem report submission failed: {}", result);
                } else {
                    log.info("Problem report submission failed: {}", result);
                }
            }
        };
    }
}
