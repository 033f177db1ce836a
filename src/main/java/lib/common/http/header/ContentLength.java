package lib.common.http.header;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders;

/** The Content-Length of a message. */
public abstract class ContentLength {

    /** @throws NotFoundException when the header is missing or not a number */
    public static int get(HttpHeaders headers) throws NotFoundException {
        String value = headers == null ? null : headers.getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
        if (value == null) {
            throw new NotFoundException("No Content-Length");
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new NotFoundException("Bad Content-Length: " + value);
        }
    }
}
