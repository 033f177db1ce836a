/*
 * Checks whether traffic is blocked by fetching the configured test URL on the task scheduler and
 * handing the response to the config's blocked-response check. The callback is invoked only when
 * that check matches. A passing test or any exception only logs, so no notification follows in
 * those cases.
 */
package fenranix;

import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import app.headers.Headers2.HeaderName;
import app.headers.HttpEngine.RequestOption;
import app.headers.HttpResponse;

import org.slf4j.Logger;

import app.core.TaskScheduler;

import app.cache3.ProxyWorker;

public class FenraNixTesterImpl implements FenraNixTester {
	
	/**
	 * Ends with two CRLF pairs: one header line followed by the blank line that ends a header
	 * block.
	 */
	public static final String noCacheHeader = HeaderName.CACHE_CONTROL.toString() + ": no-cache\r\n\r\n";
	
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(FenraNixTesterImpl.class.getSimpleName());
	
	public static Logger getLogger() {
		return logger;
	}
	
	@Override
	public void testFenraNix(final String packageName, final String appName, final String domain, final FenraNixDetectionConfig config, final SimpleCallbackAPI callback) {
		TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
			@Override
			public void run() {
				try {
					if (getLogger().isDebugEnabled())
						getLogger().debug("testFenraNix: testing URL " + config.getTestUrl());
					// The timeout is 1 * 60 * 1000 = 60000 ms, one minute. With auto-redirect off,
					// a redirect response is itself what gets checked, not the page it points to.
					HttpResponse response = ProxyWorker.createRequest("GET", config.getTestUrl(), FenraNixTesterImpl.noCacheHeader, null).execute(1 * 60 * 1000, RequestOption.NO_AUTO_REDIRECT);
					if (config.isFenraNixResponse(response)) {
						getLogger().warn("testFenraNix: detected blocked traffic, notifying for package=" + packageName + " app=" + appName + " domain=" + domain);
						callback.callback(null);
					} else if (getLogger().isDebugEnabled())
							getLogger().debug("testFenraNix: blocked traffic test passed, traffic not blocked " + response.getBody());
				} catch (Exception ex) {
					// Swallowing the exception here keeps a failed test from reaching the
					// scheduler and from triggering the callback.
					getLogger().error("Error testing for blocked traffic", ex);
				}
			}
		});
	}
	
}
