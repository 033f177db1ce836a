package fenranix;

import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.utilities.SimpleCallbackAPI;

/**
 * Perform the actual testing for blocked traffic.
 *
 */
public interface FenraNixTester {
	/**
	 * Test whether traffic is being blocked by requesting the test URL of the given configuration.
	 * @param packageName Package name of the app that originated traffic that was possibly blocked.
	 * @param appName Name of app that originated traffic that was possibly blocked.
	 * @param domain Domain to which the traffic was originated.
	 * @param config The blocked traffic detection configuration.
	 * @param callback If traffic is blocked, {@link SimpleCallbackAPI#callback} method is triggered on the callback.
	 */
	void testFenraNix(String packageName, String appName, String domain, FenraNixDetectionConfig config, SimpleCallbackAPI callback);
	
}
