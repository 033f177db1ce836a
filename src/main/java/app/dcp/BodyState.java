package app.dcp;

import app.headers.ParseState;

/** The parse state of a proxied response: where its body ends once the headers told the length. */
public class BodyState extends ParseState {

    /** Body bytes that make the whole body: Content-Length when given, else unbounded (end of stream or last chunk). */
    public int getThreshold() {
        return contentLength >= 0 ? contentLength : Integer.MAX_VALUE;
    }
}
