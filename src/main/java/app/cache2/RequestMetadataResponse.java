/*
 * Copies a response and tags it with the request's URL, method and entry hash code in dedicated
 * headers. The URL and method headers are added only when they are missing. The hash code header
 * is overwritten whenever the entry has a hash code. A null entry leaves the headers untouched.
 */
package app.cache2;

import java.text.ParseException;

import app.headers.Headers2;
import app.headers.HttpResponse;

public class RequestMetadataResponse extends HttpResponse
{
  public RequestMetadataResponse(String method, HttpResponse response, RequestCache.CacheEntry cacheEntry) throws ParseException
  {
    super(response.getStartLine().getStatusCode(), response.getStartLine().getReasonPhrase(), null, null);
    setHeaders(addRequestMetadata(method, response, cacheEntry));
    setBody(response.getBody());
  }

  public static Headers2 addRequestMetadata(String method, HttpResponse response, RequestCache.CacheEntry entry)
  {
    if (entry != null)
    {
      // Filling the URL and method only when absent means a value already on the response wins
      // over the entry's value.
      if (response.getHeaders().getFirst(Headers2.HeaderName.MOBO_REQUEST_URL) == null)
      {
        response.getHeaders().setHeader(Headers2.HeaderName.MOBO_REQUEST_URL, entry.getUrl());
      }
      if (response.getHeaders().getFirst(Headers2.HeaderName.MOBO_REQUEST_METHOD) == null)
      {
        response.getHeaders().setHeader(Headers2.HeaderName.MOBO_REQUEST_METHOD, method);
      }
      String hashCode = entry.getHashCode();
      if (hashCode != null)
      {
        // Unlike URL and method, any existing hash code header is replaced.
        response.getHeaders().setHeader(Headers2.HeaderName.MOBO_HASHCODE, hashCode);
      }
    }
    return response.getHeaders();
  }
}
