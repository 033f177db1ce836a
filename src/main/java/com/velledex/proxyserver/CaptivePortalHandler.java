/*
 * Decides whether the network sits behind a captive portal by fetching configured check URLs
 * through the tester stored by init. isCaptivePortal() goes through the configured checks in
 * order. Each check builds a GET request with a Host header and any extra headers, fetches it with
 * retries, and compares the response using isMatch. init must run first, since testCaptivePortal
 * calls the stored tester.
 */
package com.velledex.proxyserver;

import com.velledex.common.config.GlobalConfig.CaptivePortalCheckConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.headers.Headers2;
import app.headers.ConnectionCallback;
import app.headers.HttpResponse;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import org.slf4j.Logger;

public class CaptivePortalHandler {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CaptivePortalHandler.class.getSimpleName());
	private static final int MAX_RETRIES = 3;
    private static final int CAPTIVE_PORTAL_SLEEP_BETWEEN_RETRIES = 500;

	/**
	 * Shared by all calls and null until init is called.
	 */
	private static CaptivePortalTester captivePortalTester;
	
	public static void init(CaptivePortalTester captivePortalTester) {
		CaptivePortalHandler.captivePortalTester = captivePortalTester;
	}

	public static boolean isCaptivePortal() {
		// Starts as true, so an empty check list reports captive.
		boolean isCaptive = true;
		
		// Check the configured portals until one reports captive or asks to stop
		CaptivePortalCheckConfig[] checkConfigs = MoboConfigInstance.get().getGlobal().getCaptivePortalChecks();
		for (CaptivePortalCheckConfig checkConfig : checkConfigs) {
			// Reset before each check, so a check that fails with IOException leaves the result
			// captive.
			isCaptive = true;
			try {
				isCaptive = isCaptivePortal(checkConfig);
				// Stops at the first captive result, or at a non-captive result from a check
				// marked stopOnMatch.
				if (isCaptive || checkConfig.isStopOnMatch()) {
					break;
				}
				// Otherwise, keep looking
			}
			catch (UnknownHostException | NotFoundException e) {
				// No network available, treat as not captive
				LOGGER.warn("No wifi, treating as not captive: {}", e.getMessage());
				// Ends the whole scan with false, even when later checks remain.
				return false;
			}
			catch (IOException e) {
				// After the retries run out, the scan moves to the next check with isCaptive still
				// true.
				LOGGER.warn("Captive check failed IOException: {}", e.getMessage());
			}
			catch (Exception e) {
				LOGGER.warn("Unexpected error for captive check: "+checkConfig.getUrl(), e);
			}
		}
		
		LOGGER.warn("isCaptive: "+isCaptive);
		return isCaptive;
	}

	public static HttpResponse testCaptivePortal(URL url, ConnectionCallback request, int connectTimeout, int readTimeout) throws CaptivePortalTester.CaptivePortalDetectedException, NotFoundException, IOException  {
		return captivePortalTester.fetch(url, request, connectTimeout, readTimeout);
	}
	
	
    /**
     * Tries up to MAX_RETRIES + 1 times (4 with 3), sleeping 500 ms between tries, then rethrows
     * the last IOException or NotFoundException. An interrupt while sleeping ends the tries at
     * once: the last error is rethrown and the thread stays interrupted.
     */
    public static boolean isCaptivePortal(CaptivePortalCheckConfig checkConfig) throws IOException, NotFoundException {
        int retries=0;
        
        // Fetch check URL
        URL url = new URL(checkConfig.getUrl());
        // The Host header is set from the URL host before the configured headers are added.
        ConnectionCallback request = new ConnectionCallback("GET", checkConfig.getUrl());
        request.getHeaders().setHeader(Headers2.HeaderName.HOST, url.getHost());
        if (checkConfig.getRequestHeaders() != null) {
        	for (Map.Entry<String,String> entry: checkConfig.getRequestHeaders().entrySet()) {
        		request.getHeaders().add(entry.getKey(), entry.getValue());
        	}
        }
        
        LOGGER.info("Testing captive portal using request: {}", request);
        
        Boolean isCaptive = null;
        while(isCaptive == null) {
	        try {
	        	HttpResponse response = CaptivePortalHandler.testCaptivePortal(url, request, checkConfig.getConnectTimeout(), checkConfig.getRequestTimeout());
	        	// A response matching the configured expectation means open access; any mismatch
	        	// means captive.
	        	isCaptive = !checkConfig.isMatch(response);
	        	LOGGER.debug("CP test: status={} isCP={} url={} {}", response.getStatusLine().getStatusCode(), isCaptive, url, response);
	        }
	        catch (IOException|NotFoundException e) {
	        	LOGGER.warn("Captive check error {}: {}", retries, e.getMessage());
	        	// retries starts at 0, so the fourth failure, seen with retries at 3, is rethrown.
	        	if (retries == MAX_RETRIES) {
	        		throw e;
	        	}
	        	retries++;
	    		LOGGER.warn("CP test error: url={} error={}, retrying after {} ms", url, e.getMessage(), CAPTIVE_PORTAL_SLEEP_BETWEEN_RETRIES);
				try {
					Thread.sleep(CAPTIVE_PORTAL_SLEEP_BETWEEN_RETRIES);
				}
				catch (InterruptedException e1) {
					LOGGER.warn("Unexpected interrupt: {}", e.getMessage());
					Thread.currentThread().interrupt();
					// Rethrows the fetch error, not the InterruptedException.
					throw e;
				}
	        }
	        catch (CaptivePortalTester.CaptivePortalDetectedException e) {
	        	LOGGER.warn("Captive detected {}", e.getMessage());

	        	// A tester's captive signal ends the loop at once, with no retry.
	        	isCaptive = true;
	        }
        }
        return isCaptive;
    }
}
