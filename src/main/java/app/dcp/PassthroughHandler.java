package app.dcp;

import app.headers.ConnectionCallback;
import app.headers.ResponseListener2;

/**
 * The response handler of a request that goes straight to the server: the response is followed
 * (headers, end of body) and every byte of it goes on to the client unchanged.
 */
public class PassthroughHandler extends ResponseHandler {

    public PassthroughHandler(ConnectionCallback request, ResponseListener2 listener) {
        super(request, listener);
    }
}
