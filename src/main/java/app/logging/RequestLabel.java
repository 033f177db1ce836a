package app.logging;

import app.headers.ConnectionCallback;

/** Short text naming a request in log lines: its method and URL. */
public final class RequestLabel {

    private RequestLabel() {
    }

    public static String describe(ConnectionCallback request) {
        if (request == null || request.getRequestLine() == null) {
            return "<no request>";
        }
        String url = request.getUrl();
        return request.getRequestLine().getMethod() + " " + (url != null ? url : request.getRequestLine().getUri());
    }
}
