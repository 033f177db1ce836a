/*
 * Copies an HttpResponse into a new one, keeping its headers (passed as their string form) and
 * body, but turning a 200 status into 304 with the catalog's reason phrase for 304. The
 * constructor gets the status and the reason from two static helpers that each run the same 200
 * test, so either both change or neither does.
 */
package com.velledex.cache.util;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;

import app.headers.ReasonPhraseCatalog;

import java.text.ParseException;

import org.slf4j.Logger;

public class MoboCachedHttpResponse extends HttpResponse {

    private static final long serialVersionUID = 3427077353144319334L;
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(MoboCachedHttpResponse.class.getName());
    /**
     * Looked up once when the class loads and shared by every rewritten response.
     */
    private static final String REASON_PHRASE = ReasonPhraseCatalog.INSTANCE.getReason(304);

    public MoboCachedHttpResponse(HttpResponse response) throws ParseException {
        super(processStatusCode(response), processReasonPhrase(response), response.getHeaders().toString(),
                response.getBody());
    }

    private static String processReasonPhrase(HttpResponse response) {
        boolean updateResponse = updateResponse(response);
        if (updateResponse) {
            LOGGER.debug("Updating reason phrase from=" + response.getStatusLine().getReasonPhrase() + " to="
                    + REASON_PHRASE);
        }

        return updateResponse ? REASON_PHRASE : response.getStatusLine().getReasonPhrase();
    }

    private static int processStatusCode(HttpResponse response) {
        boolean updateResponse = updateResponse(response);
        if (updateResponse) {
            LOGGER.debug("Updating status code from=" + response.getStatusLine().getStatusCode() + " to="
                    + 304);
        }
        // Any other code, such as 404 or an existing 304, passes through with its own reason
        // phrase.
        return !updateResponse ? response.getStatusLine().getStatusCode() : 304;
    }

    // Only a 200 OK response is rewritten to 304 Not Modified.
    private static boolean updateResponse(HttpResponse response) {
        return response.getStatusLine().getStatusCode() == 200;
    }
}
