/*
 * Saves a request's headers into the cache entry's request-header file. The conditional validators
 * are removed first, then the file is moved to a name built from the entry's lookup key. Any
 * failure is logged and swallowed, so callers are never interrupted.
 */
package app.cache2;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.cache.CacheDataFile;
import app.core.TextUtils2;
import app.headers.ConnectionCallback;
import app.headers.Headers2;

public abstract class RequestHeaderWriter
{
  public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(RequestHeaderWriter.class.getName());

  public static void writeConditionalHeaders(String requestLine, RequestCache.CacheEntry cacheEntry)
  {
    CacheDataFile cacheFile = cacheEntry.getRequestHeaderStorage();
    // An entry with no header storage leaves nothing written.
    if (cacheFile == null)
    {
      return;
    }
    try
    {
      if (cacheFile.getFile().exists())
      {
	// The existing file is deleted first, but only under the condition deleteIfUnmapped applies.
	cacheFile.deleteIfUnmapped();
      }

      ConnectionCallback headers = new ConnectionCallback(requestLine);
      // If-Modified-Since and If-None-Match are cleared so that the stored headers hold no
      // validators from this particular request.
      headers.getHeaders().clearHeader(Headers2.HeaderName.IF_MODIFIED_SINCE);
      headers.getHeaders().clearHeader(Headers2.HeaderName.IF_NONE_MATCH);

      byte[] contentBytes = headers.toString().getBytes(TextUtils2.UTF8);
      cacheFile.writeBytes(contentBytes, false);
      cacheFile.moveToDir(CacheDataFile.requestHeadersName(cacheEntry.getLookupKey()), false);
    }
    catch (Exception e)
    {
      // Every exception is caught here, whether from the file operations or from parsing the
      // request line.
      LOGGER.warn("Unable to write request headers", e);
    }
  }
}
