/*
 * Copies a response, adding "no-cache" to Cache-Control when the response carries no max-age
 * directive and its Expires date is not later than its Date. The constructor first takes the
 * status and reason, then the computed headers, then the body. A response that has max-age, or has
 * no Expires header, keeps its headers unchanged.
 */
package app.cache2;

import java.text.ParseException;

import app.headers.Headers2;
import app.headers.Headers2.HeaderName;
import app.headers.HttpDate;
import app.headers.HttpResponse;

public class NoCacheResponse extends HttpResponse
{
  public NoCacheResponse(HttpResponse response) throws ParseException
  {
    // Headers and body are passed as null here and set on the next lines from the static helpers.
    super(getStatusCode(response), getReasonPhrase(response), null, null);
    setHeaders(computeHeaders(response));
    setBody(getBody(response));
  }

  public static byte[] getBody(HttpResponse response)
  {
    return response.getBody();
  }

  public static Headers2 computeHeaders(HttpResponse response)
  {
    String cacheControl = response.getHeaders().getFirst(HeaderName.CACHE_CONTROL);
    // The match is a case-insensitive substring test. Both "max-age=0" and "MAX-AGE=60" count, and
    // when either is present Expires is never examined.
    boolean maxAgeDirectiveSpecified = cacheControl != null && cacheControl.matches("(?i).*max-age.*");
    if (!maxAgeDirectiveSpecified)
    {
      boolean expiredResponse = false;
      String expires = response.getHeaders().getFirst(HeaderName.EXPIRES);
      if (expires != null)
      {
        try
        {
          long expireAt = HttpDate.parseHttpDate(expires);
          long fetchedAt = HttpDate.parseHttpDate(response.getHeaders().getFirst(HeaderName.DATE));
          // An Expires equal to Date counts as expired. For example, two identical timestamps give
          // expireAt <= fetchedAt, which is true.
          if (expireAt <= fetchedAt) expiredResponse = true;
        }
        catch (ParseException e) { expiredResponse = true; /* unparseable dates count as expired */ }
        catch (NullPointerException e) { /* ignore and consider non-expired */ }
      }
      // The response's own Cache-Control value is passed in, so its existing directives are kept.
      if (expiredResponse) response = addNoCacheHeader(response, cacheControl);
    }
    return response.getHeaders();
  }

  /**
   * Gives the reason phrase of the response.
   */
  public static String getReasonPhrase(HttpResponse response)
  {
    return response.getStartLine().getReasonPhrase();
  }

  /**
   * Gives the status code of the response.
   */
  public static int getStatusCode(HttpResponse response)
  {
    return response.getStartLine().getStatusCode();
  }

  /**
   * Adds a no-cache directive to the Cache-Control header of {@code response}, preserving other directives.
   */
  public static HttpResponse addNoCacheHeader(HttpResponse response, String requestCacheControl)
  {
    String cacheControl = "no-cache";
    // For example, "private" becomes "private, no-cache", and a null value becomes just
    // "no-cache".
    if (requestCacheControl != null) cacheControl = requestCacheControl + ", " + cacheControl;
    response.getHeaders().setHeader(HeaderName.CACHE_CONTROL, cacheControl);
    return response;
  }
}
