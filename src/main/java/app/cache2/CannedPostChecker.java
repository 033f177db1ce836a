/*
 * Decides whether a request counts as a canned post, one that can be stored and answered later.
 * The account and method act as gates, and the app configuration gives the final answer.
 */
package app.cache2;

import app.account.Account2;
import app.account.AppUtils;
import app.headers.ConnectionCallback;

import com.velledex.common.config.AppConfig;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public abstract class CannedPostChecker {
	
	public final static Logger log = MoboLogger.INSTANCE.getLogger(CannedPostChecker.class.getName());
	
	
	public static boolean isCannedPost(Account2 account, String unarmoredUrl,
			ConnectionCallback request, String datafileName, int datafileSize) {		
		boolean rval = false;
		// Without an account there is no app configuration to ask, so the answer is false.
		if (account == null) {
			return rval;
		}
		AppConfig appConfig = AppUtils.getAppFor(account);
		// GET requests are never canned; for any other method, the app config decides from the
		// URL, the request's text form and the data file name.
		if (!request.getRequestLine().getMethod().equals("GET")) {
			if (appConfig.isCannedPost(unarmoredUrl, request.toString(), datafileName)) {
				rval = true;
				log.debug("Request is cannable, method = " + request.getRequestLine().getMethod() + " url = "
						+ unarmoredUrl + " headers = " + request.toString());
			}
		}
		return rval;
	}

}
