/*
 * Copies a response, changing its status only when it is exactly 200. In that case the status
 * becomes 304 and the reason becomes the catalog's phrase for 304. Headers are serialized to text
 * for the superclass, and the body is passed through as is.
 */
package app.cache2;

import com.velledex.utilities.logging.MoboLogger;

import java.text.ParseException;

import org.slf4j.Logger;

import app.headers.HttpResponse;
import app.headers.ReasonPhraseCatalog;

/**
 * A response whose 200 status is turned into 304 Not Modified.
 */
public class NotModifiedResponse extends HttpResponse
{
  public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(NotModifiedResponse.class.getName());
  /**
   * The 304 reason phrase is looked up once, when the class loads.
   */
  public static final String NOT_MODIFIED_REASON = ReasonPhraseCatalog.INSTANCE.getReason(304, null);

  public NotModifiedResponse(HttpResponse response) throws ParseException
  {
    super(getNotModifiedStatusCode(response), getNotModifiedReason(response), response.getHeaders().toString(), response.getBody());
  }

  private static int getNotModifiedStatusCode(HttpResponse response)
  {
    boolean statusCodeUpdated = isOkResponse(response);
    if (statusCodeUpdated)
    {
      LOGGER.debug("Updating status code from=" + response.getStartLine().getStatusCode() + " to=" +
          304);
    }
    // For example, 200 becomes 304, while 404 stays 404.
    return statusCodeUpdated ? 304 : response.getStartLine().getStatusCode();
  }

  private static String getNotModifiedReason(HttpResponse response)
  {
    boolean reasonPhraseUpdated = isOkResponse(response);
    if (reasonPhraseUpdated)
    {
      LOGGER.debug("Updating reason phrase from=" + response.getStartLine().getReasonPhrase() + " to=" +
          NOT_MODIFIED_REASON);
    }

    return reasonPhraseUpdated ? NOT_MODIFIED_REASON : response.getStartLine().getReasonPhrase();
  }

  public static boolean isOkResponse(HttpResponse response)
  {
    // Only an exact 200 is converted. Other success codes such as 203 or 206 keep their status and
    // reason.
    return response.getStartLine().getStatusCode() == 200;
  }
}
