package app.headers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** English reason phrases of the HTTP status codes (RFC 7231, 7232, 7233, 7235, 6585). */
public enum ReasonPhraseCatalog {
    INSTANCE;

    private final Map<Integer, String> phrases = new HashMap<Integer, String>();

    ReasonPhraseCatalog() {
        Object[] table = {
            100, "Continue", 101, "Switching Protocols",
            200, "OK", 201, "Created", 202, "Accepted", 203, "Non-Authoritative Information",
            204, "No Content", 205, "Reset Content", 206, "Partial Content",
            300, "Multiple Choices", 301, "Moved Permanently", 302, "Found", 303, "See Other",
            304, "Not Modified", 305, "Use Proxy", 307, "Temporary Redirect", 308, "Permanent Redirect",
            400, "Bad Request", 401, "Unauthorized", 402, "Payment Required", 403, "Forbidden",
            404, "Not Found", 405, "Method Not Allowed", 406, "Not Acceptable",
            407, "Proxy Authentication Required", 408, "Request Timeout", 409, "Conflict",
            410, "Gone", 411, "Length Required", 412, "Precondition Failed",
            413, "Payload Too Large", 414, "URI Too Long", 415, "Unsupported Media Type",
            416, "Range Not Satisfiable", 417, "Expectation Failed", 426, "Upgrade Required",
            428, "Precondition Required", 429, "Too Many Requests",
            431, "Request Header Fields Too Large",
            500, "Internal Server Error", 501, "Not Implemented", 502, "Bad Gateway",
            503, "Service Unavailable", 504, "Gateway Timeout", 505, "HTTP Version Not Supported",
            511, "Network Authentication Required"
        };
        for (int i = 0; i < table.length; i += 2) {
            phrases.put((Integer) table[i], (String) table[i + 1]);
        }
    }

    /** Throws IllegalArgumentException for a code outside 100..599. */
    public String getReason(int statusCode, Locale locale) {
        if (statusCode < 100 || statusCode >= 600) {
            throw new IllegalArgumentException("Unknown category for status code " + statusCode);
        }
        return phrases.get(statusCode);
    }

    public String getReason(int statusCode) {
        return getReason(statusCode, Locale.US);
    }
}
