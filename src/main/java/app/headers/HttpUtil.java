package app.headers;

import org.apache.commons.lang3.StringUtils;



import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public abstract class HttpUtil {
   public static final Charset ASCII = StandardCharsets.US_ASCII;

   /**
    * Content-Length wins over Transfer-Encoding; angle brackets mark a value that is not a byte
    * count.
    */
   public static String describeBodyLength(HttpResponse response) {
      final Headers headers = response.headerSet();
      final String contentLen = headers.getFirst(Headers.HeaderName.CONTENT_LENGTH);

      if (!StringUtils.isBlank(contentLen)) {
         return contentLen;
      }

      final String transferEncoding = headers.getFirst(Headers.HeaderName.TRANSFER_ENCODING);
      if (!StringUtils.isBlank(transferEncoding)) {
         return "<" + transferEncoding + ">";
      }

      final int sc = response.getStatusLine().getStatusCode();
      // 1xx, 204 and 304 responses never carry a body, so the length is zero.
      if ((100 <= sc && sc < 200) || sc == 204 || sc == 304) {
         return "<0>";
      }

      return "<unknown>";
   }

   /** Gets the reason phrase that corresponds to the provided status code.
    * @param statusCode the status code, must not be negative
    * @param locale the locale
    * @return the associated reason phrase, or null if none is known */
   public static String getReasonPhrase(int statusCode, Locale locale) {
      // ASSUME: If the status code is unknown, a null reason phrase
      // is acceptable, so we won't throw a ParseException here.

      if (statusCode < 0) {
         // Negative codes are rejected before the catalog is asked.
         throw new IllegalArgumentException("Status code may not be negative. sc=" + statusCode);
      }
      try {
         return ReasonPhraseCatalog.INSTANCE.getReason(statusCode, locale);
      } catch (IllegalArgumentException ex) {
         // Unknown status code.
         return null;
      }
   }

   public static boolean isPostRequest(ConnectionCallback request) {
      return request != null && request.getRequestLine() != null && "POST".equalsIgnoreCase(request.getRequestLine().getMethod());
   }

      /** Read up to and including the next LF (10); returns null at end of stream. */
   public static byte[] readLineBytes(InputStream is) throws IOException {
      // Returns the LF byte too, so callers can tell a CRLF line from a bare LF; a partial last
      // line without LF is still returned.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      int i;
      while (true) {
         i = is.read();
         if (i < 0) {
            break;
         }
         buffer.write(i);
         if (i == '\n') {
            break;
         }
      }

      // Empty only when the stream ended before any byte, which is how end of stream is signalled.
      if (buffer.size() == 0) {
         return null;
      }

      return buffer.toByteArray();
   }
}
