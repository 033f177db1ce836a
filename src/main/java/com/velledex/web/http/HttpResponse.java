package com.velledex.web.http;

import com.velledex.utilities.exceptions.NotFoundException;

import app.headers.ReasonPhraseCatalog;
import framework.common.io.stream.StreamUtils;
import lib.common.http.body.BodyReader;
import lib.common.http.body.BodyState;
import lib.core.http.codec.HttpCodec;
import lib.core.http.message.ResponseListener;
import org.apache.commons.io.LineIterator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Representation of an HTTP response message: a status line, headers and an optional body. The status line and the headers, as well as the headers and the
 * body, are separated by CRLF.
 */
public class HttpResponse extends HttpMessage {
	private static final long serialVersionUID = -8292423737427137006L;

	private static final String CHARSETTOKEN = "charset=";
	private HttpStatusLine _statusLine;
	private boolean bodyAllowed = true;

	/**
	 * A response to a HEAD request carries no body.
	 */
	public static boolean isBodyAllowed(HttpRequest rqst) {
		Logger logger = HttpCodec.logger;
		if (rqst != null && rqst.getRequestLine() != null && rqst.getRequestLine().method != null && rqst.getRequestLine().method.equals("HEAD")) {
			return false;
		}
		return true;
	}

	/**
	 * Creates an empty response.
	 */
	public HttpResponse() {
		bodyAllowed = true;
	}

	/**
	 * Creates an empty response; the body is only accepted when the request allows one.
	 */
	public HttpResponse(HttpRequest request) {
		bodyAllowed = isBodyAllowed(request);
	}

	/**
	 * Builds up the response in pieces: the status line, then the headers (which may arrive in fragments), then the body.
	 * <p>
	 * The body is only read when a <b>BodyParser</b> is given. An optional <b>ResponseListener</b> is told when the headers and when the body are complete.
	 * 
	 * @return true when caller should consider the response complete, false when there is more data.
	 */
	public boolean addIncrementalData(InputStream ins, BodyState state, Logger logger, BodyReader parser, ResponseListener listener) throws ParseException, IOException {

		if (!haveRequestLine) {
			// The status line may arrive split across calls; the partial text builds up in
			// requestLineFragment until a full line is read.
			haveRequestLine = setStatusLineIncremental(ins, HttpMessage.DEFAULT_CHARSET);
			if (!haveRequestLine) {
				return false;
			}
			else {
				setStatusLine(requestLineFragment);
				// The fragment is cleared so that a later response parsed with this object does
				// not begin with stale text.
				this.requestLineFragment = "";

				if (logger.isDebugEnabled()) {
					logger.debug("HttpResponse.addIncrementalData: Request Line: " + getStatusLine());
				}
			}
		}

		if (!headersComplete) {
			headersComplete = setHeadersIncremental(ins);
			if (!headersComplete) {
				return false;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("HttpResponse.addIncrementalData: 'Headers Complete' \n ********* Begin Headers *********\n" + getHeadersString() + "\n ********* End Headers *********\n");
			}
			if(listener != null){
				listener.onHeadersComplete(this);
			}
		}

		
		// This block runs on every call once the headers are in; the listener hears
		// onHeadersComplete only on the call that completes the headers.
		if (headersComplete) {
			String headerInfo = getHeaders().getValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH);
			if (headerInfo != null) {
				try {
					// A value that is not a whole number, or is out of int range, throws here and
					// leaves state.contentLength unchanged.
					state.contentLength = Integer.valueOf(headerInfo);
				}
				catch (NumberFormatException nx) {
					// an unparsable content length is ignored
				}
			}
		}
		// shortcut behavior if no parser
		if (parser != null) {
			// Without a parser the body is never read, so the return value depends only on what
			// state already held.
			state = setBodyIncremental(ins, state, logger, parser);
		}

		if (state.complete && logger.isDebugEnabled()) {
			logger.debug("HttpResponse.addIncrementalData: 'Body Complete' ");
		}

		if (state.complete && listener != null) {
			listener.onBodyComplete(this, state.data);
		}

		return state.complete;
	}

	/**
	 * Retrieve a useable charset for this response. The charset in the headers are searched for and if a suitable candidate is not found then return the
	 * default.
	 */
	public Charset getCharset() {
		// The platform default charset is the fallback when no header names a supported charset.
		Charset cset = Charset.defaultCharset();
		List<String> headerInfo = getHeaders().getValues(HttpHeaders.HttpHeaderType.CONTENT_TYPE);
		if (headerInfo != null) {
			for (String s : headerInfo) {
				if (s != null) {
					if (s.contains(CHARSETTOKEN)) {
						// The last "charset=" counts, and the text after it up to the next ';',
						// without spaces or quotes, is taken as the name, so
						// "text/html; charset=\"UTF-8\"" gives "UTF-8".
						int offs = s.lastIndexOf(CHARSETTOKEN);
						String maybeCharset = s.substring(offs + CHARSETTOKEN.length());
						int end = maybeCharset.indexOf(';');
						if (end >= 0) {
							maybeCharset = maybeCharset.substring(0, end);
						}
						maybeCharset = maybeCharset.trim().replace("\"", "");
						if (maybeCharset != null && Charset.isSupported(maybeCharset)) {
							cset = Charset.forName(maybeCharset);
							break;
						}
					}
				}
			}
		}

		return cset;
	}

	/**
	 * Returns a new response with the same headers and the decoded body. The content-encoding header is removed when decoding changed the body length.
	 */
	public HttpResponse getContentDecodedResponse() throws ParseException, IOException {
		// The copy is built from the serialized status line and headers, so it does not share
		// header objects with this response.
		HttpResponse newRsp = new HttpResponse(getHeadersString());
		try {
			newRsp.setBody(HttpCodec.decode(this).getBytes());
			// The length test is the only sign that decoding changed anything; a decoded body of
			// the same length keeps its content-encoding header.
			if (newRsp.getBody().length != this.getBody().length) {
				newRsp.getHeaders().remove(HttpHeaders.HttpHeaderType.CONTENT_ENCODING);
			}
		}
		catch (NotFoundException nx) {
			// the body is left unset
		}

		return newRsp;
	}

	public String getHeadersString() {
		return _statusLine.toString() + getHeaders().toString() + "\r\n";
	}

	/**
	 * Returns the status line member.
	 * 
	 * @return The structured response status line.
	 */
	public HttpStatusLine getStatusLine() {
		return _statusLine;
	}

	/**
	 * Body Must be allowed.
	 */
	@Override
	public void setBody(InputStream body) throws IOException {
		if (bodyAllowed) {
			super.setBody(body);
		}
	}

	@Override
	public void setBody(InputStream body, int conentLength) throws IOException {
		if (bodyAllowed) {
			super.setBody(body, conentLength);
		}
	}

	/**
	 * Parses the status line and the headers from the given text, reading the headers with the given charset.
	 */
	public void setHttpResponse(String httpRsp, Charset fallback) throws ParseException {
		// The text must hold at least one CRLF, or splits[1] does not exist and the call fails
		// with an index error.
		String[] splits = httpRsp.split("\r\n", 2);
		setStatusLine(splits[0]);
		setHeaders(splits[1], fallback);
	}

	public void setHttpResponse(String httpRsp) throws ParseException {
		setHttpResponse(httpRsp, HttpMessage.DEFAULT_CHARSET);
	}

	/**
	 * Sets the components of the HTTP response status line. When no reason phrase is given it is looked up from the status code.
	 */
	public void setStatusLine(String httpVersion, int statusCode, String reasonPhrase) throws ParseException {
		if (reasonPhrase == null) {
			// A negative code is refused only when the reason must be looked up; with an explicit
			// reason any code is accepted.
			if (statusCode < 0) {
				throw new IllegalArgumentException("Status code may not be negative. sc=" + statusCode);
			}
			try {
				reasonPhrase = ReasonPhraseCatalog.INSTANCE.getReason(statusCode);
			}
			catch (IllegalArgumentException e) {
				reasonPhrase = null;
			}
			if (reasonPhrase == null) {
				throw new ParseException("No reason specified and unable to determine from status code: " + statusCode, statusCode);
			}
		}

		_statusLine = new HttpStatusLine(httpVersion, statusCode, reasonPhrase);
	}

	public void setStatusLine(HttpStatusLine statusLine) {
		this._statusLine = statusLine;
	}

	/**
	 * Parsing sets haveRequestLine so that incremental reading will not try to read the status
	 * line again.
	 */
	public void setStatusLine(String incompleteSts) throws ParseException {
		this._statusLine = new HttpStatusLine(incompleteSts);
		this.haveRequestLine = true;

	}

	@Override
	public String toString() {
		return _statusLine + super.toString();
	}

	/**
	 * Parses a response (status line and headers) from text, using the default charset.
	 * 
	 * @throws ParseException
	 *             When the content cannot be parsed.
	 */
	public HttpResponse(String rsp) throws ParseException {
		setHttpResponse(rsp);
	}

	/**
	 * Parses a response (status line and headers) from text, using the given charset for the headers.
	 */
	public HttpResponse(String rsp, Charset charset) throws ParseException {
		setHttpResponse(rsp, charset);
	}

	/**
	 * Reads the status line and the headers of a response stored in a file.
	 */
	public HttpResponse(File tmp) throws IOException, ParseException {
		InputStream ins = new FileInputStream(tmp);
		InputStream bufferedStream = new BufferedInputStream(ins);
		Charset charset = HttpMessage.DEFAULT_CHARSET;
		// The charset falls back to the platform default when DEFAULT_CHARSET is null.
		LineIterator reader = new LineIterator(new InputStreamReader(bufferedStream, charset == null ? Charset.defaultCharset() : charset));
		try {
			setStatusLine(reader.nextLine());
			setHeaders(new HttpHeaders(reader));
		}
		finally {
			bufferedStream.close();
			ins.close();
		}
	}

	
	/**
	 * Reads the status line, the headers and the body from the stream.
	 * 
	 * @throws ParseException
	 *             When the status line or the headers cannot be parsed
	 * @throws IOException
	 *             When the response is empty or cannot be read
	 */
	public HttpResponse(HttpRequest request, InputStream ins) throws IOException, ParseException {
		this(request);
		byte[] bytes;
		try {
			bytes = StreamUtils.readLine(ins);
			setStatusLine(new String(bytes, HttpMessage.DEFAULT_CHARSET));
			setHeaders(ins);
			setBody(ins);
		}
		catch (NullPointerException e) {
			throw new IOException("empty response");
		}

	}

	public HttpResponse(HttpRequest request, int statusCode, String reason, String headers, byte[] bytes) throws ParseException {
		super(headers, bytes);
		bodyAllowed = isBodyAllowed(request);
		setStatusLine("HTTP/1.1", statusCode, reason);
	}

	public HttpResponse(int statusCode, String reason, String headers, byte[] bytes) throws ParseException {
		super(headers, bytes);
		setStatusLine("HTTP/1.1", statusCode, reason);
	}

	/**
	 * Status line of an HTTP response: version, status code and reason phrase.
	 */
	public static class HttpStatusLine implements Serializable {
		private static final long serialVersionUID = -6762883784051810861L;

		/**
		 * The first pattern needs a space and a reason after the code; "HTTP/1.1 204" fails it and
		 * falls back to the two-group pattern.
		 */
		private static final Pattern PATTERN = Pattern.compile("([^\\s]+) ([^\\s]+) (.*)[\\r\\n]*");
		private static final Pattern PATTERN_NOREASON = Pattern.compile("([^\\s]+) ([^\\s]+)[\\r\\n]*");
		private String _full = null;
		private final String _reason;
		private final int _status;
		private final String _version;

		public String getReasonPhrase() {
			return _reason;
		}

		public int getStatusCode() {
			return _status;
		}

		@Override
		public synchronized String toString() {
			// The text is built once and cached; the lock keeps two threads from building it at
			// the same time.
			if (_full == null) {
				_full = _version + " " + _status + " " + _reason + "\r\n";
			}
			return _full;
		}

		/**
		 * Instances of this class are full value oriented.
		 */
		public HttpStatusLine(String aVersion, int aCode, String aReason) {
			_version = aVersion;
			_status = aCode;
			_reason = aReason;
		}

		/**
		 * The 3 part composite of an HTTP response message to start with.
		 * <p>
		 * Examples:
		 * <p>
		 * HttpStatusLine('HTTP/1.1 200 OK') HttpStatusLine('HTTP/1.1 401 Access Denied')
		 * 
		 * @throws ParseException
		 *             When unable to parse the status line
		 */
		public HttpStatusLine(String statusLine) throws ParseException {
			Matcher matcher = PATTERN.matcher(statusLine);
			if (!matcher.matches()) {
				matcher = PATTERN_NOREASON.matcher(statusLine);
				if (!matcher.matches()) {
					throw new ParseException("Unable to parse status line: " + statusLine, 0);
				}
			}
			// The offset records which part failed: 1 for the version, 2 for the status code.
			int errorOffset = 1;
			try {
				_version = matcher.group(1);
				errorOffset = 2;
				_status = Integer.parseInt(matcher.group(2));
				String reas = "";
				try {
					// The two-group pattern has no group 3, so asking for it throws and the reason
					// stays "".
					reas = matcher.group(3);
				}
				catch (IndexOutOfBoundsException iooe) {
					// no reason group: the reason stays empty
				}
				_reason = reas;

			}
			catch (Exception ex) {
				throw new ParseException("Unable to parse status line: " + statusLine, errorOffset);
			}
			// A status code of 0 is refused even though it parses as a number.
			if (_status == 0 || _version == null || _reason == null) {
				throw new ParseException("Unable to parse status line: " + statusLine, 0);
			}

		}
	}

}
