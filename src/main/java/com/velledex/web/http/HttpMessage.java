/*
 * Holds an HTTP message's headers and body and fills them either in one pass from strings, byte
 * buffers or streams, or piece by piece as bytes arrive. For incremental parsing the caller runs
 * setStatusLineIncremental, then setHeadersIncremental (both share lineBuffer), then calls
 * setBodyIncremental repeatedly with one BodyState that carries framing decisions and chunk
 * progress between calls. Partly read body bytes sit in the private buf until completion or
 * getBody turns them into _body. The body is either raw bytes or a MultiPartBody, and the
 * precondition checks keep the two apart.
 */
package com.velledex.web.http;

import com.velledex.utilities.exceptions.NotFoundException;

import app.core.Preconditions2;
import lib.common.http.body.BodyReader;
import lib.common.http.body.BodyState;
import lib.common.http.body.MultiPartBody;
import lib.common.http.header.ContentLength;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;

public abstract class HttpMessage implements Cloneable, Serializable {
    public static final String DEFAULT_VERSION = "HTTP/1.1";
    public static final String DEFAULT_CHARSET_BODY = "ISO-8859-1";
    public static final Charset DEFAULT_CHARSET = HttpHeaders.DEFAULT_CHARSET;
    /**
     * Set by the static block below: ISO-8859-1 if the platform knows it, otherwise the header
     * charset, otherwise the JVM default.
     */
    private static Charset DEFAULT_CHARSETOBJ_BODY;

    /**
     * 5 MiB, that is 5,242,880 bytes; longer bodies are cut to this many bytes when turned into
     * text.
     */
    public static final int MAX_BODYSTRING_LENGTH = (5 * 1024 * 1024);

    /**
     * Counts the line-end characters eaten right after a chunk-size line: the size line ends on
     * its '\r', so one more character (the '\n') is skipped before chunk data starts.
     */
    private static final int CRLF_TO_CONSUME = 1; // Line-end characters
    // skipped after a chunk

    static {
	try {
	    DEFAULT_CHARSETOBJ_BODY = Charset.forName(DEFAULT_CHARSET_BODY);
	} catch (Exception e) {
	    try {
		DEFAULT_CHARSETOBJ_BODY = DEFAULT_CHARSET;
	    } catch (Exception e2) {
		DEFAULT_CHARSETOBJ_BODY = Charset.defaultCharset();
	    }
	}
    }

    private static final long serialVersionUID = 3600560687983046825L;

    /**
     * Decodes with the header charset, not the Content-Type charset; a 6 MiB body yields only its
     * first 5,242,880 bytes as text.
     */
    public static String bodyToString(byte[] bodyBytes) {
	int len = Math.min(bodyBytes.length, MAX_BODYSTRING_LENGTH);
	return new String(bodyBytes, 0, len, DEFAULT_CHARSET);
    }


    public static String bodyToString(byte[] bodyBytes, Charset charset) {
	int len = Math.min(bodyBytes.length, MAX_BODYSTRING_LENGTH);
	return new String(bodyBytes, 0, len, charset);
    }

    /**
     * Uses the charset parameter only when exactly one is present, with quotes stripped
     * (charset="UTF-8" gives UTF-8); none, several, or a name Charset.forName rejects all give the
     * default body charset.
     */
    public static Charset getCharset(HttpHeaders headers) {
	List<String> values = headers.getSubValues(HttpHeaders.HttpHeaderType.CONTENT_TYPE,
		"charset");
	if (values.size() == 1) {
	    try {
		return Charset.forName(values.get(0).replace("\"", ""));
	    } catch (RuntimeException e) {
		// fall through to default
	    }
	}
	return DEFAULT_CHARSETOBJ_BODY;
    }

    /**
     * Substring match, so "gzip, chunked" counts as chunked; a missing header gives false.
     */
    public static boolean isBodyChunked(HttpHeaders headers) {
	String te = headers.getHeaderLine(HttpHeaders.HttpHeaderType.TRANSFER_ENCODING);
	return (te != null && te.contains("chunked"));
    }

    /**
     * Byte length of the first line including its line end, set by setStatusLineIncremental.
     */
    private int rawStatusLength;

    public HttpHeaders _headers;

    public byte[] _body;

    public MultiPartBody multiPartBody = null;

    public boolean haveRequestLine;

    public boolean headersComplete; // Have all headers been completed

    public boolean bodyComplete;

    public String requestLineFragment = "";

    public String lastLineFragment = "";

    /**
     * Keeps a partial first line between calls to setStatusLineIncremental and is then handed to
     * the headers for their own incremental reading.
     */
    public ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();

    // used internally while the body is read incrementally
    private ByteArrayOutputStream buf;

    /**
     * Constructor for HttpMessage.
     */
    public HttpMessage() {
	super();
	haveRequestLine = false;
	headersComplete = false;
	bodyComplete = false;
	setHeaders(new HttpHeaders());
    }

    /**
     * Blocks until headers and the whole body are read; body framing follows setBody(InputStream).
     */
    public HttpMessage(InputStream in) throws IOException, ParseException {
	setHeaders(in);
	setBody(in);
    }

    public HttpMessage(String headers, byte[] body) throws ParseException {
	setHeaders(headers);
	setBody(body);
    }

    @Override
    public HttpMessage clone() {
	try {
	    return (HttpMessage) super.clone();
	} catch (CloneNotSupportedException e) {
	    throw new AssertionError(); // Can't happen
	}
    }

    /**
     * Never returns null: with nothing buffered it gives an empty array, and with a partly read
     * incremental body it returns the bytes so far and drops buf, so a later setBodyIncremental
     * call starts a fresh buffer.
     */
    public byte[] getBody() {
	Preconditions2.checkState(multiPartBody == null);

	if (_body == null) {
	    if (buf == null) {
		_body = new byte[0];
	    } else {
		_body = buf.toByteArray();
		buf = null; // Clear buffer as body filled
	    }
	}
	return _body;
    }

    /**
     * Unlike getBody, this does not turn buffered incremental bytes into _body; it throws while
     * _body is still null.
     */
    public InputStream getBodyStream() throws NotFoundException {
	Preconditions2.checkState(multiPartBody == null);

	if (_body == null) {
	    throw new NotFoundException("No body");
	}
	return new BufferedInputStream(new ByteArrayInputStream(_body));
    }

    /**
     * Returns null rather than an empty string when there is no body; decoding uses the
     * Content-Type charset.
     */
    public String getBodyString() {
	Preconditions2.checkState(multiPartBody == null);
	return (_body == null ? null : bodyToString(_body, getCharset(_headers)));
    }

    /**
     * The name goes to Charset.forName, which throws for unknown names instead of falling back.
     */
    public String getBodyString(String charset) {
	Preconditions2.checkState(multiPartBody == null);
	return (_body == null ? null : bodyToString(_body, Charset
		.forName(charset)));
    }

    public HttpHeaders getHeaders() {
	return _headers;
    }

    public int getRawHeadersLength() {
	return rawStatusLength + (_headers != null ? _headers.getRawLength() : 0);
    }

    public boolean hasMultiPartBody() {
	return (multiPartBody != null);
    }

    public boolean isBodyChunked() {
	return isBodyChunked(getHeaders());
    }

    public boolean isBodyComplete() {
	return bodyComplete;
    }

    public boolean isHaveRequestLine() {
	return haveRequestLine;
    }

    public boolean isHeadersComplete() {
	return headersComplete;
    }

    public void setBody(byte[] b) {
	Preconditions2.checkState(multiPartBody == null);

	_body = b;
    }

    /**
     * Call again with the same BodyState whenever more input may be available; bs.complete marks
     * the end of the body and bs.reading false means the stream ran dry during this call. Framing
     * is decided only on the first call, recognised by bs.chunked being null.
     */
    public BodyState setBodyIncremental(InputStream in, BodyState bs,
	    Logger logger, BodyReader bodyReader) throws IOException {
	Preconditions2.checkState(multiPartBody == null);

	bs.reading = true;

	// First call: work out how the body is framed
	if (bs.chunked == null) {
	    // -2 marks a missing Content-Length; with no bytes read it still counts as complete below,
	    // but it never equals a positive read count.
	    bs.contentLength = -2;
	    try {
		bs.contentLength = ContentLength.get(getHeaders());
	    } catch (NotFoundException e) {
		// 1xx, 204 and 304 responses carry no body even without Content-Length.
		if (this instanceof HttpResponse) {
		    if (isNoBodyExpectedStatusCode(((HttpResponse) this)
			    .getStatusLine().getStatusCode())) {
			bs.contentLength = 0;
		    }
		}
	    }
	    // A response to a HEAD request has no body whatever its headers say.
	    if (bodyReader.getHttpRequest() != null
		    && bodyReader.getHttpRequest().getRequestLine().method
			    .equals("HEAD")) {
		bs.contentLength = 0;
	    }
	    // GET and HEAD requests are treated as bodiless even if they send Content-Length.
	    if (this instanceof HttpRequest) {
		HttpRequest request = (HttpRequest) this;
		if (request.getRequestLine() != null
			&& request.getRequestLine().method != null) {
		    String method = request.getRequestLine().method;
		    if (method.equals("GET") || method.equals("HEAD")) {
			bs.contentLength = 0;
		    }
		}
	    }
	    // Chunked framing wins over any length: the early return below needs !chunked, and the
	    // chunked branch never looks at contentLength.
	    bs.chunked = isBodyChunked();
	    if (bs.chunkLine == null) {
		bs.chunkLine = new StringBuilder();
	    }

	    if (logger.isDebugEnabled()) {
		logger.debug("setBodyIncremental - Content-Length: "
			+ bs.contentLength + " isChunked: " + bs.chunked);
	    }

	    if (bs.contentLength == 0 && !bs.chunked) {
		if (logger.isDebugEnabled()) {
		    logger.debug("setBodyIncremental - No body expected ");
		}
		bs.complete = true;
		return bs;
	    }
	}

	int read;
	// buf survives between calls, so read starts from the bytes already gathered.
	if (buf == null) {
	    buf = new ByteArrayOutputStream();
	    read = 0;
	} else {
	    read = buf.size();
	}

	if (bs.chunked) {
	    // Chunked body
	    for (;;) {
		// -1 means a size line is awaited; otherwise chunkLength bytes of data are being read.
		if (bs.chunkLength == -1) {
		    // Need chunk length
		    logger.debug("Need chunk length");
		    for (;;) {
			int i = in.read();
			if (i == -1) {
			    bs.reading = false;
			    break; // No read
			}
			// After chunk data every following '\r' and '\n' is dropped before the next size line
			// starts.
			if (bs.skipLineEnd) {
			    if (i == '\n' || i == '\r') {
				continue;
			    }
			    bs.skipLineEnd = false;
			}
			// '\r' ends the size line; an empty line at that point is taken as the end of the
			// body.
			if (i == '\r') {
			    bs.skipLineEnd = true; // Skip any line end
			    bs.lineEndCount = 0;
			    if (bs.chunkLine.length() == 0) {
				bs.complete = true;
				if (logger.isDebugEnabled()) {
				    logger
					    .debug("setBodyIncremental - request complete: Chunked found closing chunk");
				}
				break;
			    } else {

				String line = bs.chunkLine.toString()
					.toUpperCase().trim();
				bs.chunkLine.setLength(0);

				// Extensions after ';' are dropped and the rest is hex, so "1a;name=x" gives 26; a
				// stray '\n' kept in the line is removed by trim.
				int chunk = 0;
				int ext = line.indexOf(';');
				if (ext >= 0) {
				    line = line.substring(0, ext).trim();
				}
				try {
				    chunk = Integer.parseInt(line, 16);
				} catch (NumberFormatException e) {
				    logger.error("Error parsing chunk header: "
					    + line, e);
				    throw new IOException("Invalid chunk header: " + line, e);
				}
				if (logger.isDebugEnabled()) {
				    logger.debug("Chunk length=" + chunk);
				}
				bs.chunkLength = chunk;
				bs.chunkBytesRead = 0;
				break;
			    }
			} else {
			    bs.chunkLine.append((char) i);
			}
		    }
		}

		// Read some data
		if (bs.complete || !bs.reading || bs.chunkLength == -1) {
		    logger.debug("Read body complete");
		    break;
		}

		// Data phase: copies bytes into buf until the chunk is full or the stream has nothing
		// more.
		int consumed = 0;
		for (;;) {
		    int i = in.read();
		    if (i == -1) {
			bs.reading = false;
			break; // No read
		    }
		    // With CRLF_TO_CONSUME of 1 this eats the '\n' after the size line's '\r'; for a size
		    // of 0 that '\n' finishes the body, e.g. "0\r\n" completes right after its '\n'.
		    if (bs.skipLineEnd && bs.lineEndCount < CRLF_TO_CONSUME) {
			if (i == '\r' || i == '\n') {
			    bs.lineEndCount++;
			    if (bs.lineEndCount >= CRLF_TO_CONSUME) {
				if (bs.chunkLength == 0) {
				    // close of request and our only way of
				    // knowing that request body is complete
				    bs.complete = true;
				    logger
					    .debug("setBodyIncremental - request complete: Chunked found chunk length = 0");
				    break;
				}
			    }
			    continue;
			}
		    }
		    bs.skipLineEnd = false;
		    buf.write(i);
		    consumed++;
		    // When the count reaches the chunk size, the total grows, line-end skipping resumes
		    // and the next size line is awaited.
		    if (++bs.chunkBytesRead == bs.chunkLength) {
			if (logger.isDebugEnabled()) {
			    logger.debug("Done reading chunk, chunkLength="
				    + bs.chunkLength);
			}
			bs.totalRead += bs.chunkLength;
			bs.skipLineEnd = true;
			bs.chunkLength = -1;
			break;
		    }
		}
		if (logger.isDebugEnabled()) {
		    logger.debug("Consumed " + consumed + " of chunk");
		}
		// Out of input: return, keeping chunk progress in bs for the next call.
		if (!bs.reading) {
		    break;
		}
	    }
	} else {
	    // not chunked
	    if (bodyReader.beforeReadBodyNotChunked(bs)) {
		// Reads until the stream reports end, so read counts bytes of this call plus those
		// buffered earlier.
		for (;;) {
		    int i = in.read();
		    if (i == -1) {
			break; // No read
		    }
		    buf.write(i);
		    read += 1;
		}
	    } else {
		// The reader consumes the stream itself and reports a count, which is added to the running
		// total in bs; this path puts nothing into buf.
		read = bs.totalRead + bodyReader.readBodyNotChunked(in, logger);
		bs.totalRead = read;
	    }
	    // A non-chunked pass always gives up the stream after one attempt.
	    bs.reading = false;
	    // Three outcomes: no length and no bytes (e.g. -2 and 0) completes with no body; length
	    // equal to bytes read (e.g. 10 and 10) completes with those bytes as _body; anything else
	    // waits, which includes a missing length once any bytes arrived.
	    if (bs.contentLength <= 0 && read == 0) {
		bs.complete = true;
		if (logger.isDebugEnabled()) {
		    logger
			    .debug("setBodyIncremental - request complete: ContentLen() <= 0 &&  buf.size() == 0");
		}
		buf = null;
	    } else if (bs.contentLength == read) {
		bs.complete = true;
		if (logger.isDebugEnabled()) {
		    logger
			    .debug("setBodyIncremental - request complete: getContentLen() == buf.size()");
		}
		_body = buf.toByteArray();
		buf = null; // Clear buffer as body filled
	    } else {
		if (logger.isDebugEnabled()) {
		    logger
			    .debug("setBodyIncremental - not-chunked waiting for more body...");
		}
	    }
	}
	return bs;
    }

    public void setHeaders(HttpHeaders headers) {
	this._headers = headers;
    }

    /**
     * Creates empty headers if none exist yet; the result of the header reader is passed back
     * unchanged.
     */
    public boolean setHeadersIncremental(InputStream in) throws IOException,
	    ParseException {
	if (_headers == null) {
	    _headers = new HttpHeaders();
	}
	return _headers.addHeadersIncremental(in, DEFAULT_CHARSET,
		lineBuffer);
    }

    public void setMultiPartBody(MultiPartBody multiPartBody) {
	Preconditions2.checkState(_body == null);

	this.multiPartBody = multiPartBody;
    }

    /**
     * Reads byte by byte into lineBuffer until '\n' or end of input; only a full line returns
     * true, and a partial line stays buffered for the next call. "GET / HTTP/1.1\r\n" gives a
     * rawStatusLength of 16.
     */
    public boolean setStatusLineIncremental(InputStream in, Charset charset)
	    throws ParseException, IOException {
	Boolean go = null;
	int r = 0;
	while (go == null) {
	    r = in.read();
	    if (r < 0) {
		go = false;
	    } else {
		lineBuffer.write(r);
		if (r == '\n') {
		    go = true;
		}
	    }
	}
	if (go != null) {
	    if (r != '\n') {
		go = false;
	    } else {
		requestLineFragment = new String(lineBuffer.toByteArray(),
			charset);
		rawStatusLength = lineBuffer.size();
		go = true;
		lineBuffer.reset();
	    }
	}
	return go;
    }

    public void setHeaders(String headers) throws ParseException {
	setHeaders(headers, DEFAULT_CHARSET);
    }

    /**
     * A null array gives empty headers rather than an error.
     */
    public void setHeaders(String[] headers) throws ParseException {
	if (headers == null) {
	    _headers = new HttpHeaders();
	} else {
	    _headers = new HttpHeaders(headers);
	}
    }

    public void setHeaders(String headers, Charset charset)
	    throws ParseException {
	if (headers == null) {
	    _headers = new HttpHeaders();
	} else {
	    _headers = new HttpHeaders(headers, charset);
	}
    }

    public void setHeaders(InputStream in) throws IOException, ParseException {
	this._headers = new HttpHeaders(in, DEFAULT_CHARSET);
    }

    /**
     * Sets the final bytes (content) of the request.
     * 
     * This assumes the buffer has been sized, and marked for reading, (as
     * though it was just written)
     */
    public void setBody(ByteBuffer buff, int len) {
	Preconditions2.checkState(multiPartBody == null);

	_body = null;

	if (len > 0) {
	    _body = new byte[len];
	    try {
		buff.get(_body, 0, len);
	    } catch (BufferUnderflowException bue) {
		// Should never happen
	    } catch (IndexOutOfBoundsException ioobe) {
		// Should never happen
	    }
	}
    }

    /**
     * Body size comes from Content-Length, from a no-body status for responses, or is -1 meaning
     * read until the stream closes.
     */
    public void setBody(InputStream body) throws IOException {
	Preconditions2.checkState(multiPartBody == null);

	int size = -1;
	if (this instanceof HttpResponse) {
	    if (isNoBodyExpectedStatusCode(((HttpResponse) this)
		    .getStatusLine().getStatusCode())) {
		size = 0;
	    } else {
		try {
		    size = ContentLength.get(_headers);

		} catch (NotFoundException nfe) {
		    size = -1;
		    // Wait for connection close
		}
	    }
	} else {
	    try {
		size = ContentLength.get(_headers);
	    } catch (NotFoundException nfe) {
		size = -1;
		// Wait for connection close
	    }
	}
	if (size == 0) {
	    // Nothing
	} else if (size > 0) {
	    // Explicit body size, buffered as the bytes arrive
	    byte[] chunk = new byte[Math.min(size, 4096)];
	    ByteArrayOutputStream buff = new ByteArrayOutputStream(chunk.length);
	    int len = 0;
	    while (len < size) {
		int l = body.read(chunk, 0, Math.min(chunk.length, size - len));
		if (l == -1) {
		    break;
		}
		buff.write(chunk, 0, l);
		len += l;
	    }
	    Preconditions2.checkState(len == size);
	    _body = buff.toByteArray();
	} else {
	    // We read till closed
	    ByteArrayOutputStream buff = new ByteArrayOutputStream();
	    for (;;) {
		int i = body.read();
		if (i == -1) {
		    break;
		}
		buff.write(i);
	    }
	    _body = buff.toByteArray();
	}
    }

    /**
     * Fills exactly len bytes or throws EOFException; len of zero or less leaves the body null.
     */
    public void setBody(InputStream in, int len) throws IOException {
	Preconditions2.checkState(multiPartBody == null);

	_body = null;
	if (len > 0) {
	    _body = new byte[len];
	    int off = 0;
	    while (off < len) {
		int r = in.read(_body, off, len - off);
		if (r == -1) {
		    throw new EOFException("Body ended after " + off + " of "
			    + len + " bytes");
		}
		off += r;
	    }
	}
    }

    public void setBody(String body) {
	Preconditions2.checkState(multiPartBody == null);

	// Encodes with the same Content-Type charset that getBodyString decodes with, so text
	// round-trips.
	this._body = body.getBytes(getCharset(_headers));
    }

    @Override
    public String toString() {
	StringBuilder sb = new StringBuilder();
	sb.append(this._headers.toString());
	sb.append("\r\n");
	if (_body != null) {
	    sb.append(getBodyString());
	}
	return sb.toString();
    }

    /**
     * Writes each part's header in UTF-8, copies its content in 4096-byte pieces, ends it with
     * CRLF and flushes, then writes the footer once after all parts.
     */
    public void writeMultiPartBody(OutputStream os) throws IOException {
	Preconditions2.checkState(_body == null);

	MultiPartBody body = multiPartBody;
	for (MultiPartBody.Part part : body.parts) {
	    os.write(part.header.getBytes("UTF-8"));
	    byte[] buf = new byte[4096];
	    for (;;) {
		int r = part.content.read(buf, 0, buf.length);
		if (r == -1) {
		    break;
		}
		os.write(buf, 0, r);
	    }
	    os.write("\r\n".getBytes("UTF-8"));
	    os.flush();
	}
	os.write(body.footer.getBytes("UTF-8"));
	os.flush();
    }

    /**
     * 1xx informational, 204 and 304 responses never carry a body.
     */
    private static boolean isNoBodyExpectedStatusCode(int statusCode) {
	// These responses MUST NOT have body according to spec
	return statusCode == 204 // Code NO_CONTENT
		|| statusCode == 304 // Not Modified
		|| (statusCode >= 100 && statusCode < 200);
    }

}
