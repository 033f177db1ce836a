/*
 * A ResponseReader that does nothing: it has no request, returns 0 without touching the stream and
 * reports completion at once.
 */
package app.headers;

import java.io.InputStream;

import org.slf4j.Logger;

public enum NoOpResponseHandler implements ResponseReader {
    INSTANCE;

    @Override
    public ConnectionCallback getRequest() {
        return null;
    }

    @Override
    public int read(InputStream in, Logger logger) {
        return 0;
    }

    @Override
    public boolean checkComplete(ParseState state) {
        return true;
    }
}
