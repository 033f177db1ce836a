/*
 * resolveFileName chooses between two lookups by its two flags: the Content-Disposition header,
 * read through ContentDispositionParser, and the last segment of the URL path. Every failure,
 * including a malformed URL, surfaces as NotFoundException, which is also what triggers the
 * fallback from header to URL.
 */
package app.cache2;

import com.velledex.utilities.exceptions.NotFoundException;

import java.net.MalformedURLException;
import java.net.URL;

import app.headers.Headers2;
import app.headers.HttpResponse;

/**
 * Determines a suitable filename for an HTTP response, using the Content-Disposition
 * header if present, falling back to the last segment of the request URL.
 */
public class FileNameResolver {

    public final String url;
    public final HttpResponse response;

    public FileNameResolver(String url, HttpResponse response) {
        this.url = url;
        this.response = response;
    }

    /**
     * With both flags, a NotFoundException from the header step falls back to the URL. With only
     * the header flag, that failure reaches the final throw, and with neither flag the final throw
     * happens at once.
     */
    public String resolveFileName(boolean useContentDisposition, boolean useUrlPath)
            throws NotFoundException {

        if (useContentDisposition) {
            try {
                return fromContentDisposition();
            } catch (NotFoundException e) {

                // The content-disposition header is not present. Extract
                // the filename from the URL.
                if (useUrlPath) {
                    return fromUrlPath();
                }
            }
        } else if (useUrlPath) {
            return fromUrlPath();
        }

        throw new NotFoundException("No method to find filename given");
    }

    public final String fromContentDisposition() throws NotFoundException {

        // A null response, a null header set and an absent header all count as not found.
        if (response == null || response.getHeaders() == null
                || response.getHeaders().getFirst(Headers2.HeaderName.CONTENT_DISPOSITION) == null) {
            throw new NotFoundException("No Content-Disposition header");
        }

        ContentDispositionParser parser = new ContentDispositionParser(response.getHeaders()
                .formatHeader(Headers2.HeaderName.CONTENT_DISPOSITION));

        return parser.parseFileName();
    }

    /**
     * Example: path /docs/report.pdf gives report.pdf, while a path ending in a slash, or an empty
     * path, throws NotFoundException. getPath excludes the query, so a query never reaches the
     * name.
     */
    public final String fromUrlPath() throws NotFoundException {

        try {
            URL url1 = new URL(url);
            String path = url1.getPath();
            int slashIndex = path.lastIndexOf('/');
            if (slashIndex != -1) {
                path = path.substring(slashIndex + 1);
            }
            if (path.length() == 0) {
                throw new NotFoundException("No filename present in url: " + url);
            }
            return path;
        } catch (MalformedURLException e) {
            throw new NotFoundException("Unable to parse url: " + url, e);
        }
    }
}
