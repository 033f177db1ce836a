/*
 * Parses response text and, inside the constructor, strips headers that must not be cached. First
 * it drops Set-Cookie values that the account's app cache config marks as excluded. Then it
 * removes every header that CacheControl lists as a no-cache field. When the app has no cache
 * config, only the cookie step is skipped.
 */
package app.cache2;

import com.velledex.common.config.CacheConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

import app.account.Account2;
import app.account.AppUtils;
import app.headers.HeaderUtil;
import app.headers.Headers2.HeaderName;
import app.headers.HttpResponse;

public class CookieFilteringResponse extends HttpResponse
{
  public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CookieFilteringResponse.class.getName());
  public final Account2 context;

  public CookieFilteringResponse(Account2 context, String responseText)
  {
    this(context, responseText, HeaderUtil.DEFAULT_CHARSET);
  }

  public CookieFilteringResponse(Account2 context, String responseText, Charset charSet)
  {
    super(responseText, charSet);

    this.context = context;

    // This runs after context is assigned, because the cookie filter looks up config through it.
    // The filter methods are final, so a subclass cannot override them while the object is still
    // being built.
    applyCacheConfigFilters();
  }

  public final void applyCacheConfigFilters()
  {
    try
    {
      // A NotFoundException from getCache is caught below and skips only the cookie filter.
      CacheConfig cacheConf = AppUtils.getAppFor(context).getCache();
      if (cacheConf.getExcludeSetCookies() != null)
      {
        removeExcludedSetCookies(cacheConf);
      }
    }
    catch (NotFoundException e)
    {
    }

    // This call sits outside the try, so no-cache fields are removed even when the app has no
    // cache config.
    removeConfiguredHeaders();
  }

  /**
   * Removes the header fields listed as 'no-cache' fields.
   */
  public final void removeConfiguredHeaders()
  {
    // The no-cache field names are read from this response's own headers.
    CacheControl cacheInfo = new CacheControl(this);
    try
    {
      for (String headerName : (List<String>) cacheInfo.getNoCacheFields())
      {
        getHeaders().removeHeader(headerName);
      }
    }
    catch (NotFoundException e)
    {
      // No 'no-cache' headers configured
    }
  }

  /**
   * If the response contains Set-Cookies which are configured to be removed, removes the headers.
   */
  public final void removeExcludedSetCookies(CacheConfig config)
  {
    if (getHeaders() != null)
    {
      List<String> setCookies = getHeaders().getValues(HeaderName.SET_COOKIE);
      if (setCookies != null)
      {
	// Removing through the iterator lets matching values be dropped in the same loop that examines
	// them.
	for (Iterator<String> iterator = setCookies.iterator(); iterator.hasNext();)
	{
	  String setCookieValue = iterator.next();
	  LOGGER.debug("Examining Set-Cookie: " + setCookieValue);
	  if (config.isSetCookieExcluded(setCookieValue))
	  {
	    LOGGER.debug("Filtered out Set-Cookie: " + setCookieValue);
	    iterator.remove();
	  }
	}
      }
    }
  }
}
