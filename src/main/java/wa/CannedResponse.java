package wa;

/**
 * The answers the cache engine builds itself, without the origin server, when a request can be
 * answered neither from the cache nor from the network (for example a miss while offline).
 */
public enum CannedResponse {
    CANNED_RESPONSE_NOTFOUND(404, "Not Found"),
    CANNED_RESPONSE_UNAVAILABLE(503, "Service Unavailable");

    public final int statusCode;
    public final String reasonPhrase;

    CannedResponse(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The response head: status line, no-store cache control and an empty body. */
    public String toHeaderString() {
        return "HTTP/1.1 " + statusCode + " " + reasonPhrase + "\r\n"
                + "Content-Length: 0\r\n"
                + "Cache-Control: no-store\r\n"
                + "\r\n";
    }
}
