package app.cache3;

import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.web.net.SecureSockets.SocketPreparer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import app.core.Preconditions2;
import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpEngine;
import app.headers.MultipartBody;
import app.json.JsonParser;
import app.stats3.HttpTransport;

/**
 * Constructor stores config and engine in static fields of the parent, so the last instance
 * created sets them for every instance.
 */
public class MultipartProblemReportClient extends ProblemReportClient {

    public MultipartProblemReportClient(JsonParser config, HttpEngine pool) {
        ProblemReportClient.config = config;
        ProblemReportClient.engine = pool;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static String newBoundary() {
        // boundary built from the hash of the current date
        String s = "MoboFileUploadRandStr" + new Date().hashCode();
        // The boundary changes only with the current time, so two calls in the same millisecond
        // give the same string.
        return s;
    }

    /**
     * Write the MULTIPART data into a new ByteArrayOutputStream and return it, so the
     * bytes that were generated can be counted.
     */
    @Override
    public ByteArrayOutputStream writeMultipartBody(Map<String, Object> formKeyVals,
                                                    String boundary) throws IOException {
        // Memory-backed so the caller can read the body size afterwards.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        OutputStreamWriter w = new OutputStreamWriter(body, "UTF-8");

        // Parts come out in the map's iteration order, so a LinkedHashMap keeps the form fields in
        // insertion order.
        for (Map.Entry<String, Object> entry : formKeyVals.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                w.write("--" + boundary + "\r\n");
                w.write("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
                w.write("Content-Type: text/plain; charset=utf-8\r\n");
                w.write("Content-Transfer-Encoding: 8bit\r\n");
                w.write("\r\n");
                w.write((String) value);
                w.write("\r\n");
                // Flushed so the writer's buffered text reaches the stream before later raw bytes
                // are appended.
                w.flush();
            } else if (value instanceof File) {
                File file = (File) value;
                w.write("--" + boundary + "\r\n");
                w.write("Content-Disposition: form-data; name=\"" + key + "\"; filename=\""
                        + key + ".zip" + "\"\r\n");
                w.write("Content-Type: application/octet-stream\r\n");
                w.write("Content-Transfer-Encoding: 8bit\r\n");
                w.write("\r\n");
                // Must flush before copyFile writes straight into body, or the part headers would
                // land after the file bytes.
                w.flush();

                // copy the file into body
                copyFile(body, file);

                // CRLF ends the file part before the next boundary.
                w.write("\r\n");
                w.flush();
            } else if (value == null) {
                // Null values are skipped with a warning and produce no part.
                log.warn("No value for key. key=" + key);
            } else {
                log.warn("Unexpected type. key=" + key + ", type=" + value.getClass());
            }
        }
        // The closing boundary has a trailing "--", which ends the multipart body even when no
        // part was written.
        w.write("--" + boundary + "--\r\n");
        w.flush();
        w.close();
        return body;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public ConnectionCallback createProblemReportRequest(URL
                                                                 url, Map<String, Object> formKeyVals) throws FileNotFoundException, UnsupportedEncodingException {
        log.warn("Generating problem report to " + url.toString());
        try {
            // Never runs; it only makes the ParseException catch below legal to compile.
            if (false) {
                throw (ParseException) null;
            }

            String boundary = newBoundary();
            ConnectionCallback c = new ConnectionCallback("POST", url.toString());

            MultipartBody body = new MultipartBody(formKeyVals, boundary);
            c.setBody(body);

            String headers = "";
            headers += "Content-Type: multipart/form-data; " + "boundary=" + boundary + "\r\n";
            // The length comes from the MultipartBody built with this same boundary, so the header
            // and the body agree.
            String length = "Content-Length: " + body.getContentLength() + "\r\n";
            headers += length;
            c.setHeaders(headers);

            return c;
        } catch (ParseException e) {
            log.error("Bad URL: " + e.getMessage());
            throw new IllegalStateException(e);
        }
    }

    @Override
    public HttpResponse sendProblemReport(String userGuid,
                                          Map<String, Object> formParams,
                                          Map<String, String> customParams,
                                          HttpTransport transport,
                                          SocketPreparer preparer,
                                          SimpleCallbackAPI statusListener, int retryCount, boolean compress) {
        // Every send gets a fresh boundary, shared by the header and the body of that request.
        String boundary = newBoundary();
        return sendMultipartReport(userGuid, formParams, customParams, transport, preparer, statusListener, retryCount, compress, boundary);
    }

    /**
     * Header 'Content-Type' says the request contains multipart form data, and specify the same
     * boundary we are using.
     */
    @Override
    public void addContentTypeHeader(Map<String, String> headers, String boundary) {
        Preconditions2.checkArgument(boundary != null);
        // The boundary is quoted here, unlike the header built in createProblemReportRequest.
        String contentType = "multipart/form-data; boundary=\"" + boundary + "\"";
        headers.put(Headers2.HeaderName.CONTENT_TYPE.toString(), contentType);
    }
}
