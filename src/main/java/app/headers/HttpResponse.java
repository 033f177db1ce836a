/*
 * Parses an HTTP response into a status line, headers and an optional body, either all at once
 * from text, a file or explicit parts, or incrementally from a stream. Incremental parsing in
 * processIncremental runs in fixed stages: status line, then headers, then a one-time header
 * notification that records Content-Length into the shared ParseState, then the body through a
 * ResponseReader. Progress flags inherited from HeaderUtil, the headersNotified field and the
 * ParseState carry the position between calls, so successive chunks of one stream must be fed to
 * the same response and state. A HEAD request turns body reading off through parseBody.
 */
package app.headers;

import com.velledex.apache.commons.IoUtils;
import org.apache.commons.io.LineIterator;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.HttpHelper;
import com.valsaro.datsdk.networkauthentication.tasks.GetDatTask;

import app.core.Preconditions2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;



import lombok.SneakyThrows;

import org.slf4j.Logger;

/** A parsed HTTP response into a status line, HTTP headers and a body. */
public class HttpResponse extends HeaderUtil {

   /** Represents a parsed status line, eg "HTTP/1.1 200 OK". */
   public static class StatusLine implements Serializable {
      /**
       * Needs two spaces, one after the version and one after the code. For example, "HTTP/1.1 200
       * OK\r\n" gives the groups "HTTP/1.1", "200" and "OK", and "HTTP/1.1 200 " matches with an
       * empty reason. Because '.' does not match CR or LF, trailing line breaks are kept out of
       * the reason.
       */
      public static final Pattern STATUS_LINE_PATTERN = Pattern.compile("([^\\s]+) ([^\\s]+) (.*)[\\r\\n]*");
      /**
       * Fallback for lines with no reason, such as "HTTP/1.1 204"; this pattern has only two
       * groups.
       */
      public static final Pattern STATUS_LINE_NO_REASON_PATTERN = Pattern.compile("([^\\s]+) ([^\\s]+)[\\r\\n]*");
      public String cachedString = null;
      public final String version;
      public final int statusCode;
      public final String reasonPhrase;

      /**
       * SneakyThrows lets the checked ParseException escape this constructor, and so also
       * setStatusLine, although neither declares it.
       */
      @SneakyThrows
      public StatusLine(String statusLine) {
         // Case 1: version, status code and reason phrase
         Matcher matcher = STATUS_LINE_PATTERN.matcher(statusLine);

         // Case 2: version and status code only
         if (!matcher.matches()) {
             matcher = STATUS_LINE_NO_REASON_PATTERN.matcher(statusLine);
             if (!matcher.matches()) {
                 throw new ParseException("Unable to parse status line: " + statusLine, 0);
             }
         }

         // Becomes the ParseException error offset: 1 if reading the version fails, 2 if the code
         // is not an integer. For example, "HTTP/1.1 abc OK" fails at stage 2.
         int stage = 1;
         try {
            version = matcher.group(1);
            ++stage;
            statusCode = Integer.parseInt(matcher.group(2));
            String reason = "";
            try {
              // With the no-reason pattern there is no group 3, so group(3) throws
              // IndexOutOfBoundsException and the reason stays empty.
              reason = matcher.group(3);
            } catch (IndexOutOfBoundsException e) {
              // No reason phrase
            }

            reasonPhrase = reason;
         } catch (Exception e) {
            throw new ParseException("Unable to parse status line: " + statusLine, stage);
         }

         // A parsed code of 0, as in "HTTP/1.1 0 OK", is rejected here with offset 0.
         if (statusCode == 0 || version == null || reasonPhrase == null) {
            throw new ParseException("Unable to parse status line: " + statusLine, 0);
         }
      }

      /**
       * Builds a status line from its parts with no validation; setStatus uses it.
       */
      public StatusLine(String version, int statusCode, String reasonPhrase) {
         this.version = version;
         this.statusCode = statusCode;
         this.reasonPhrase = reasonPhrase;
      }

      public String getReasonPhrase() {
         return reasonPhrase;
      }

      public int getStatusCode() {
         return statusCode;
      }

      /** The first word of the line: the protocol version. */
      public String getFirstPart() {
         return version;
      }

      /** The second word of the line: the status code. */
      public String getSecondPart() {
         return Integer.toString(statusCode);
      }

      @Override
      public synchronized String toString() {
         // Builds the text once and then reuses it. Version, code and phrase are final, so the
         // cached text stays in step with them. Synchronization keeps concurrent first calls from
         // racing on cachedString.
         if (cachedString == null) {
            cachedString = new StringBuilder(version).append(" ").append(statusCode).append(" ").append(reasonPhrase).append("\r\n").toString();
         }

         return cachedString;
      }
   }

   /**
    * False only for HEAD requests, whose responses carry no body; the result goes into parseBody,
    * which readBody checks.
    */
   public static boolean allowsBody(ConnectionCallback request) {
      return !HttpHelper.isHeadRequest(request);
   }

   /**
    * When set, getHeaderLines returns this list as-is; otherwise the lines are re-parsed from the
    * header text.
    */
   public List headers;
   public boolean parseBody = true;
   public StatusLine statusLine;
   /**
    * isComplete consults this to treat a successful CONNECT response as complete.
    */
   public ConnectionCallback request;

   /** Construct an HTTP response by parsing the status line and headers. */
   public HttpResponse(String responseText, Charset charset) {
      // responseText must hold the status line, a CRLF, then the header block.
      parseAll(responseText, charset);
   }

   public HttpResponse(ConnectionCallback request) {
      parseBody = HttpResponse.allowsBody(request);
      this.request = request;
   }

   public HttpResponse() {
   }

   /**
    * This constructor and the next both put the version HTTP/1.1 into the status line, while
    * protocol and input go to the HeaderUtil constructor.
    */
   public HttpResponse(int statusCode, String reasonPhrase, String protocol, byte[] input) throws ParseException {
      super(protocol, input);
      setStatus("HTTP/1.1", statusCode, reasonPhrase);
   }

    /** Construct an HTTP response with the given status code and reason phrase. */
   public HttpResponse(ConnectionCallback request, int statusCode, String reasonPhrase, String protocol, byte[] input) throws ParseException {
      super(protocol, input);
      parseBody = HttpResponse.allowsBody(request);
      this.request = request;
      setStatus("HTTP/1.1", statusCode, reasonPhrase);
   }

   /**
    * Construct an HTTP response from its parts: the protocol version, the status code as text, the
    * header block and the body (may be null).
    */
   public HttpResponse(String version, String statusCode, String headerText, byte[] body) throws ParseException {
      super(headerText, body);
      int code;
      try {
         // Trimming accepts padded text such as " 404 ". The null reason passed next makes
         // setStatus look the phrase up from the code.
         code = Integer.parseInt(statusCode.trim());
      } catch (NumberFormatException e) {
         throw new ParseException("Bad status code: " + statusCode, 0);
      }
      setStatus(version, code, null);
   }

   /** Construct an HTTP response based on the contents of the given file. */
   public HttpResponse(File file) throws IOException, ParseException {
      try (InputStream is = new BufferedInputStream (new FileInputStream(file))) {
         // The first line is the status line and the following lines go to Headers. The stream
         // closes once the headers are read, so any body in the file is not read.
         LineIterator iter =  IoUtils.lineIterator(is, CHARSET);
         String statusLine = iter.nextLine();
         setStatusLine(statusLine);
         Headers headers = new Headers(iter);
         setHeaders(headers);
      }
   }

   /** Construct an HTTP response from the given GetDatTask. */
    public HttpResponse(GetDatTask task) {
      // Do nothing.
   }

    /** Public interface to {@link HttpResponse} body reader. */
   public boolean addIncrementalData(InputStream is, ParseState state, Logger logger, ResponseReader reader, ResponseListener2 listener) throws IOException {
      return feedIncremental(is, state, logger, reader, listener);
   }

    /** Response parsing state. */
   public ParseState parseState;

   /**
    * Makes the header callback and the Content-Length capture run only once per response, even
    * when the headers complete in one call and body data arrives in later ones.
    */
   private boolean headersNotified;

    /** Public interface to {@link HttpResponse} body reader. */
   public synchronized boolean addIncrementalData(InputStream is, Logger logger, ResponseReader reader, ResponseListener2 listener) throws IOException {
      if (parseState == null) {
         parseState = new ParseState();
      }

      return feedIncremental(is, parseState, logger, reader, listener);
   }

   public final void processIncremental(InputStream is, ParseState state, ResponseListener2 listener, Logger logger, ResponseReader reader) throws IOException {
      // Each stage returns early if the stream runs out before the stage finishes; the inherited
      // flags make the next call resume at that same stage.
      if (!statusLineComplete) {
         statusLineComplete = readStatusLine(is, CHARSET);

         if (statusLineComplete) {
            // The status-line text gathered in pendingLine is parsed and then cleared.
            setStatusLine(pendingLine);
            pendingLine = "";

            if (logger.isDebugEnabled()) {
               logger.debug("HttpResponse.addIncrementalData: Request Line: " + getStatusLine());
            }
         } else {
            // The body cannot already be complete before the status line is in.
            Preconditions2.checkState(!state.isComplete());

            return;
         }
      }

      if (!headersComplete) {
         headersComplete = readHeaders(is);

         if (headersComplete) {
            if (logger.isDebugEnabled()) {
               logger.debug("HttpResponse.addIncrementalData: 'Headers Complete' \n " + "********* Begin Headers *********\n" + getHeaderText() + '\n'
                  + " ********* End Headers *********\n");
            }
         } else {
            Preconditions2.checkState(!state.isComplete());

            return;
         }
      }

        // Runs once, on the first call that finds the headers complete, including the listener
        // callback.
        if (headersComplete && !headersNotified) {
            headersNotified = true;
            if (listener != null) {
                listener.onHeadersComplete(this);
            }

            // For example, "Content-Length: 1234" sets the state's content length to 1234. A
            // missing or non-numeric value leaves the state's default.
            String contentLength = headerSet().getFirst(Headers.HeaderName.CONTENT_LENGTH);

            if (contentLength != null) {
                try {
                    final int conLen = Integer.parseInt(contentLength);
                    state.setContentLength(conLen);
                } catch (final NumberFormatException e) {
                    // ignore a malformed Content-Length
                }
            }
        }

      // Without a reader the body is not consumed here, and completion depends on whatever else
      // updates the state.
      if (reader != null) {
         state = readIncrementalBody(is, state, logger, reader);
      }

      // onBodyProgress fires only once the state is complete, and it gets the total body byte
      // count from the state.
      if (state.isComplete()) {
         if (logger.isDebugEnabled()) {
            logger.debug("HttpResponse.addIncrementalData: 'Body Complete' ");
         }

         if (listener != null) {
            listener.onBodyProgress(this, state.getBodyBytes());
         }
      }
   }

   /**
    * Runs one parsing pass and reports whether the given state is now complete.
    */
   public final boolean feedIncremental(InputStream is, ParseState state, Logger logger, ResponseReader reader, ResponseListener2 listener) throws IOException {
      processIncremental(is, state, listener, logger, reader);

      return state.isComplete();
   }

   public String getHeaderText() {
      try {
         // The status line text ends in CRLF, and one more CRLF closes the header block, as on the
         // wire. If the status line or header set is missing, the NullPointerException yields an
         // empty string.
         return statusLine.toString() + headerSet().toString() + "\r\n";
      } catch (NullPointerException e) {
         return "";
      }
   }

   public StatusLine getStatusLine() {
      return statusLine;
   }

   /** The body bytes (null when the response has none). */
   public byte[] getBytes() {
      return getBody();
   }

   /** The body as text (null when the response has none). */
   public String getText() {
      return getBodyText();
   }

   public StatusLine getStartLine() {
      return statusLine;
   }

   /** Reads what the stream has of the response; true once it is complete. */
   public boolean parse(InputStream is, Logger logger, ResponseReader reader, ResponseListener2 listener) throws IOException, ParseException {
      return addIncrementalData(is, logger, reader, listener);
   }

   /**
    * Throws unless addIncrementalData without an explicit state has run at least once.
    */
   public synchronized boolean isComplete() throws NotFoundException {
      if (parseState == null) {
         throw new NotFoundException("No response parsing state (use new addIncrementalData method)");
      }

      // A 2xx reply to CONNECT opens a tunnel and has no body, so a valid one counts as complete
      // whatever the body state says.
      if (request == null || request.getRequestLine() == null) {
         // No request line to check.
      } else if ("CONNECT".equals(request.getRequestLine().getMethod()) && isValid() && getStatusLine().getStatusCode() >= 200 && getStatusLine().getStatusCode() < 300) {
         return true;
      }

      return parseState.isComplete();
   }

   public void parseAll(String status, Charset charset) {
      // Splits at the first CRLF only, so the header lines stay together. A text with no CRLF has
      // no element 1.
      String[] parsedStatus = status.split("\r\n", 2);
      setStatusLine(parsedStatus[0]);
      String headerBlock = parsedStatus [1];

      parseHeaderText(headerBlock, charset);
   }

   public void setStatusLine(String statusLine) {
      this.statusLine = new StatusLine(statusLine);
      // Setting this flag makes processIncremental skip its status-line stage when the status line
      // was set directly.
      statusLineComplete = true;
      onStatusLineParsed();
   }

   public void setStatus(String version, int statusCode, String reasonPhrase) throws ParseException {
      // A null reason is taken from the catalog for the code in the US locale. An unknown code
      // raises a ParseException whose error offset is the code, and a negative code makes
      // getReasonPhrase throw IllegalArgumentException.
      if (reasonPhrase == null) {
         reasonPhrase = HttpUtil.getReasonPhrase(statusCode, Locale.US);
         if (reasonPhrase == null) {
            throw new ParseException("No reason specified and unable to determine from status code: " + statusCode, statusCode);
         }
      }

      // Unlike setStatusLine, this does not set statusLineComplete.
      statusLine = new StatusLine(version, statusCode, reasonPhrase);
      onStatusLineParsed();
   }

   public List getHeaderLines() {
      if (headers != null) {
         return headers;
      } else {
         return parseHeaderLines(getHeaderText());
      }
   }

   @Override
   public void readBody(InputStream is) throws IOException {
      // For HEAD responses, reading is skipped entirely and the body stays unset.
      if (!parseBody) {
         return;
      }

      super.readBody(is);
   }

   @Override
   public String toString() {
      return statusLine + super.toString();
   }
}
