/*
 * Minimal request contract: run the request with a timeout and options, and expose its request
 * data.
 */
package app.headers;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

public interface HttpRequestApi {

    public HttpResponse execute(long timeout,HttpEngine.RequestOption ... options) throws IOException, ParseException, TimeoutException;

    public ConnectionCallback getRequestData();

}
