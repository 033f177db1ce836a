package lib.common.http.body;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart body written part by part (HttpMessage.writeMultiPartBody): each part is its header
 * block and its content stream, and the footer closes the body.
 */
public class MultiPartBody {

    public static class Part {
        /** The boundary line and the part's headers, ending with the empty line. */
        public final String header;
        public final InputStream content;

        public Part(String header, InputStream content) {
            this.header = header;
            this.content = content;
        }
    }

    public final String boundary;
    public final List<Part> parts = new ArrayList<>();
    public final String footer;

    public MultiPartBody(String boundary) {
        this.boundary = boundary;
        this.footer = "--" + boundary + "--\r\n";
    }
}
