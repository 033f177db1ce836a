/*
 * Refreshes a cached response's stored headers from a newer response. writeDelta reads the cached
 * response from cacheFile, lets diffHeaders merge changed values of a fixed header list into a
 * copy of its headers, and writes the status line and merged headers to dataFile. The merged
 * response is then kept for getCachedResponse.
 */
package app.cache2;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import app.cache.CacheDataFile;
import app.cache.TextFileLoader;
import app.core.TextUtils2;
import app.headers.Headers2;
import app.headers.HttpResponse;

public class CacheUpdater {
    /**
     * Only these headers are compared; any other header in the new response is ignored.
     */
    public static Headers2.HeaderName[] cachedHeaders = {
        Headers2.HeaderName.DATE,
        Headers2.HeaderName.ETAG,
        Headers2.HeaderName.EXPIRES,
        Headers2.HeaderName.CACHE_CONTROL,
        Headers2.HeaderName.VARY,
        Headers2.HeaderName.CONTENT_LOCATION,
        Headers2.HeaderName.MOBO_REQUEST_URL,
        Headers2.HeaderName.MOBO_REQUEST_METHOD
    };

    public final File cacheFile;
    public final File dataFile;
    public HttpResponse cachedResponse;

    public CacheUpdater(File cacheFile, File dataFile) {
        this.cacheFile = cacheFile;
        this.dataFile = dataFile;
    }

    /**
     * Returns null when nothing changed; otherwise it returns a copy of all cached headers with
     * the new values set. Example: cached ETag a and Expires e, with new ETag b and no Expires,
     * gives the cached headers with ETag b and Expires e.
     */
    public final Headers2 diffHeaders(HttpResponse response, HttpResponse cachedResponse) {

        // Recognized header fields
        // - Store src/dst URL + updated headers
        Headers2 headers = null;
        for (Headers2.HeaderName name : cachedHeaders) {

            String oldHeader = cachedResponse.getHeaders().getFirst(name);
            String newHeader = response.getHeaders().getFirst(name);
            if (newHeader == null) {
                continue;
            }

            // Header must be updated
            if (oldHeader == null || !newHeader.equals(oldHeader)) {
                if (headers == null) {
                    headers = new Headers2(cachedResponse.getHeaders().toString());
                }
                headers.setHeader(name, newHeader);
            }
        }

        return headers;
    }

    public HttpResponse getCachedResponse() {
        return cachedResponse;
    }

    public long writeDelta(HttpResponse newResponse) throws IOException, ParseException {


        // - Read cached response from file
        TextFileLoader cacheFile = new TextFileLoader(this.cacheFile);
        HttpResponse cachedResponse = new HttpResponse(cacheFile.toString(),
                cacheFile.getCharset());

        // - Generate output file containing diff headers
        Headers2 headerDiff = diffHeaders(newResponse, cachedResponse);
        // No change means nothing is written, the result is 0, and cachedResponse keeps its old
        // value.
        if (headerDiff == null) {
            return 0;
        }

        // The kept response has the cached status line and the merged headers, but a null body.
        this.cachedResponse = new HttpResponse(cachedResponse.getStatusLine().getFirstPart(),
                cachedResponse.getStatusLine().getSecondPart(), headerDiff.toString(), null);

        CacheDataFile outFile = new CacheDataFile(dataFile.getParent(), dataFile, false);
        outFile.writeBytes(cachedResponse.getStatusLine().toString().
                getBytes(TextUtils2.UTF8), true);
        outFile.writeBytes(headerDiff.toString().getBytes(TextUtils2.UTF8), true);

        // Returns the written file's size in bytes, as read back from disk.
        return outFile.getFile().length();
    }
}
