/*
 * Decides whether a request may be cached. Two side effects can happen along the way: the
 * account's freshness timestamp can be reset, and a max-age override can be recorded for a later
 * getMaxAgeOverride call. Only a POST that the app config does not list as cached is refused;
 * every other request with a non-null account is cacheable. The POST config reaches this code
 * through a one-element array that isCachedPost may fill.
 */
package app.cache2;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachePostConfig;
import com.velledex.common.config.CachedRequestConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.account.Account2;
import app.account.AppUtils;
import app.headers.ConnectionCallback;
import app.model.Preferences;

public class CacheabilityChecker
{
  public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheabilityChecker.class.getName());
  public final Preferences cachePolicy;
  /**
   * Null means no override was found. In this class it is only ever assigned, never cleared, so a
   * value from an earlier call stays after later calls.
   */
  public Long maxAgeOverride = null;

  public CacheabilityChecker(Preferences cachePolicy)
  {
    this.cachePolicy = cachePolicy;
  }

  public Long getMaxAgeOverride()
  {
    return maxAgeOverride;
  }

  public boolean isRequestCacheable(DcpCacheState cacheState, Account2 account, String requestUrl, ConnectionCallback req, String postBody, int contentMaxSize)
  {
    // A null account returns false with no side effects.
    if (account == null) return false;
    AppConfig mobohc = AppUtils.getAppFor(account);
    boolean cacheable = true;
    // This one-element array acts as an out parameter for isCachedPost.
    CachePostConfig[] postCfg = new CachePostConfig[] {null};
    // Short-circuit evaluation means isCachedPost runs only for POST, so for GET postCfg stays
    // null. If isCachedPost fills postCfg but returns false, the request is refused yet the config
    // handling below still runs.
    if (req.getStartLine().getMethod().equals("POST")
        && mobohc.isCachedPost(requestUrl, req.toString(), postBody, postCfg) == false)
    {
      LOGGER.debug("Request not cachable, method = " + req.getStartLine().getMethod() + " url = " + requestUrl + " headers = " + req.getHeaderString());
      cacheable = false;
    }
    if (postCfg[0] != null)
    {
      CachedRequestConfig config = postCfg[0];
      if (config.isClearFreshnessWindow())
      {
	// Reset the last refresh time recorded for 'account'.
	cacheState.recordAccountTimestamp(account, 0);
      }
      // The max-age override is read only in INTELLIGENTLY_FRESH mode.
      if (this.cachePolicy.getCacheMode() == Preferences.CacheMode.INTELLIGENTLY_FRESH)
      {
	try
	{
	  maxAgeOverride = postCfg[0].getMaxAge();
	  LOGGER.debug("Max-age override configured: request=" + requestUrl + " maxAgeOverride=" + maxAgeOverride);
	}
	catch (NotFoundException nfe)
	{
	  // No override configured.
	}
      }
    }
    return cacheable;
  }
}
