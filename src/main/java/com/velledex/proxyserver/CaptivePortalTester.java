/*
 * Contract for fetching one HTTP response, reporting a captive network through the checked
 * CaptivePortalDetectedException, which CaptivePortalHandler counts as captive without retrying.
 */
package com.velledex.proxyserver;

import com.velledex.utilities.exceptions.NotFoundException;

import app.headers.ConnectionCallback;
import app.headers.HttpResponse;

import java.io.IOException;
import java.net.URL;

public interface CaptivePortalTester {
    /**
     * Carries only a message, with no cause.
     */
    public static class CaptivePortalDetectedException extends Exception {
		public CaptivePortalDetectedException(String message) {
			super(message);
		}
	}

	HttpResponse fetch(URL url, ConnectionCallback request, int connectTimeout, int readTimeout) throws CaptivePortalDetectedException, NotFoundException, IOException;

}
