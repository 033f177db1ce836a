package app.stats3;

import com.velledex.utilities.SimpleCallbackAPI;

import java.net.URL;
import java.util.Map;

import app.cache3.HttpResponse;

public interface HttpTransport {

    public HttpResponse sendRequest(URL mmcUri, Map requestHeaders, byte[] requestBody,
            long timeout, String requestMethod, SimpleCallbackAPI procErrorHandler);

    public boolean isRequestAllowed(String requestUrl);
}
