/*
 * Streams an HTTP response into the cache entry named by cacheHandle while the response passes
 * through. onData first feeds bytes to incremental header parsing. Once the response is valid, it
 * hands body bytes to writeBody, which stores plain bodies as they arrive and strips chunk framing
 * through writeChunk and readChunkLength, so only payload reaches the cache. The end of the body
 * (a zero-size chunk, or bodyLength reaching the source threshold) triggers onBodyRead, which
 * rewrites the headers and lets commitToCache commit or cancel the entry. noStore, set in
 * onHeaders, sends later callbacks down the cancel path.
 */
package app.dcp;

import com.velledex.utilities.ByteBufferHelper;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;

import app.cache.engine.CacheEngine;
import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpResponse;
import app.headers.ResponseListener2;
import com.velledex.web.net.HttpHelper;

public class CacheWritingResponse extends ResponseHandler {

  public CacheEngine cache;
  public long cacheHandle;
  public boolean noStore = false;
  /**
   * Payload bytes written to the entry. Chunk framing is not counted, so this is the length
   * onBodyRead puts in Content-Length.
   */
  public long bodyLength = 0L;
  /**
   * Chunk decoder state: -1 means a size line comes next, a positive value is payload still owed
   * by the current chunk, and 0 means the payload is done and its CRLF is expected.
   */
  public int chunkRemaining = -1;
  /**
   * Carries a partial size line, or the lone '\r' of a chunk's CRLF, from one buffer to the next.
   */
  public ByteArrayOutputStream chunkLineBuffer = new ByteArrayOutputStream();
  /**
   * Set after closeCache or a successful cancelEntry; once it is true, commitToCache returns early
   * and onBodyBytes does nothing.
   */
  public boolean finished;


  public CacheWritingResponse(ConnectionCallback callback, ResponseListener2 listener, CacheEngine cache, long cacheHandle) {
    super(callback, listener);

    this.cache = cache;
    this.cacheHandle = cacheHandle;
    response = new HttpResponse();
  }

  @Override public void onHeaders(HttpResponse response) {
    super.onHeaders(response);
    // Decided from the parsed headers; from here on it picks between cancelling and committing.
    this.noStore = cache.isNotCacheable(response);
  }

  @Override public void onBodyBytes(int written) {
    super.onBodyBytes(written);
    if (!finished) {
      // Cancels the entry when the response may not be stored, otherwise closes it with the bytes
      // counted so far.
      if (noStore) {
        cancelCacheWrite();
      } else {
          closeCache();
      }
    }
  }

  @Override public boolean isPaused() {
    return true;
  }

  @Override public void onBodyRead(HttpResponse response, int readPosition) {
    super.onBodyRead(response, readPosition);
    // A no-store response's entry is cancelled and then closed, and closing sets finished.
    if (noStore) {
      cancelCacheWrite();
      closeCache();
    } else {
      // writeChunk has already removed the chunk framing from the stored body, so a
      // Transfer-Encoding header would no longer describe it.
      if (source.isChunked()) {
          response.getHeaders().clearHeader(Headers2.HeaderName.TRANSFER_ENCODING);
        if (logger.isDebugEnabled()) {
          logger.debug("HttpResponse.onBodyRead: 'Removed the Transfer-Encoding header'  cacheHandle: " + Long.toHexString(cacheHandle));
        }
      }
      Headers2 headers = response.getHeaders();
      Headers2.HeaderName contentLength = Headers2.HeaderName.CONTENT_LENGTH;
      // An existing Content-Length is kept; otherwise the counted length is used. For example,
      // chunks of 0x1a and 0x6 bytes give bodyLength 32 and "Content-Length: 32".
      if (headers.getFirst(contentLength) == null) {
        response.getHeaders().setHeader(contentLength, Long.toString(bodyLength));
        if (logger.isDebugEnabled()) {
          logger.debug("HttpResponse.onRequestComplete: 'Added Content-Length header'  Length: " + bodyLength + " cacheHandle: " + Long.toHexString(cacheHandle));
        }
      }
      commitToCache();
    }
  }

    @Override
    public void onData(int id, ProxyRequest request) throws IOException, ParseException {

    // With noStore, the superclass handles the data only when isCacheable() holds, and nothing is
    // written to the cache on this path.
    if (noStore) {
      if (isCacheable()) {
        super.onData(id, request);
      } else {
        logger.debug("Skip processing, response is no-store");
      }
    } else {

      if (response.isValid()) {
        // Headers have already been received, write directly to the cache
        writeBody(request.getData());
        request.consume(0, false, false);
      } else {

        InputStream headerBuffer = request.asStream();
        if (headerBuffer == null) {
          throw new IOException("Can't parse headers");
        }

        // Try to parse headers, may continue parsing already received body
          response.addIncrementalData(headerBuffer, source, logger, null, this);
        // Parsing can set noStore. When it did not and the stream still has bytes, the read buffer
        // from request.getPosition() onward is body and is written.
        if (!noStore && headerBuffer.available() > 0) {
          // Headers have been received, write the remaining part
          ByteBuffer buffer = request.getData();
          ByteBufferHelper.position(buffer, request.getPosition());
          writeBody(buffer);
          request.consume(0, false, false);
        }
      }
        // Reached only on the store path, after this read's body bytes were written.
        afterData(id, request);
    }
  }

  /**
   * Cancels the entry. finished becomes true only when cancelEntry finds the handle; a
   * NotFoundException is logged instead of thrown.
   */
  public final void cancelCacheWrite() {
    if (logger.isInfoEnabled()) {
      logger.info("Cancelling cache write of " + cacheHandle);
    }
    try {
      cache.cancelEntry(cacheHandle);
      finished = true;
    } catch (NotFoundException e) {
      logger.warn("Unable to find cache handle=" + cacheHandle);
    }
  }

  public void closeCache() {
    if (logger.isInfoEnabled()) {
      logger.info("Closing cache: " + Long.toHexString(cacheHandle) + " body size: " + bodyLength);
    }
    cache.closeEntry(cacheHandle, bodyLength, false, false, false);
    finished = true;
  }

  /**
   * Commits headers and entry and then closes it, unless the entry is already finished or a known
   * source length disagrees with the response's Content-Length.
   */
  public void commitToCache() {
    if (finished) {
      return;
    }
    boolean committed = true;
    int expectedLength = 0;
    // The check runs only for a positive source length, and a missing header (NotFoundException)
    // leaves committed true. For example, source 1000 with header 1000 commits, while header 900
    // cancels and closes the entry.
    if (source.getContentLength() > 0) {
      // Only cache the body when its length matches the declared Content-Length
      try {
        int actualLength = expectedLength = HttpHelper.getContentLength(response.getHeaders());
        committed = source.getContentLength() == actualLength;
      } catch (NotFoundException e) {
      }
    }
    if (committed) {
      cache.commitHeaders(cacheHandle, response.getHeaderText(), null, null);
      cache.commitEntry(cacheHandle);
      closeCache();
    } else {
      logger.warn("Avoiding putInCache, content-length=" + expectedLength + " actual body length=" + source.getContentLength());
      cancelCacheWrite();
      closeCache();
    }
  }

  public void writeBody(ByteBuffer buffer) throws IOException {

    // A chunk already in progress keeps the chunked path even if the source no longer reports
    // chunked.
    if (chunkRemaining >= 0 || source.isChunked()) {
      // writeChunk handles one step per call (a size line, a payload slice or a CRLF), so it is
      // looped until the buffer is drained.
      while (buffer.remaining() > 0) {
          writeChunk(buffer);
      }
    } else {
      bodyLength += buffer.remaining();
      cache.writeEntry(cacheHandle, buffer, false);
      // A plain body ends once the byte count reaches the source threshold, which commits the
      // entry from here.
      if (bodyLength >= source.getThreshold()) {
        onBodyRead(response, source.getContentLength());
      }
    }
  }

  public final void writeChunk(ByteBuffer buffer) throws IOException {
    if (chunkRemaining < 0) {
      // Read current chunk size
      chunkRemaining = readChunkLength(buffer);
      if (chunkRemaining < 0) {
        // Size line continues in the next read
        return;
      }
      // Chunk length of zero means end of the stream
      if (chunkRemaining == 0) {
        // The rest of the buffer, including any trailer, is skipped so writeBody's loop stops;
        // then the body is finished.
        ByteBufferHelper.position(buffer, buffer.limit());
        onBodyRead(response, source.getContentLength());
        return;
      }
    } else if (chunkRemaining == 0) {
      // The trailing CRLF may be split across reads; a received '\r' is kept in chunkLineBuffer.
      byte endByte = buffer.get();
      if (chunkLineBuffer.size() == 0 && endByte == '\r') {
        chunkLineBuffer.write(endByte);
        return;
      }
      // A '\n' is accepted only after a stored '\r'; any other byte means the framing is broken.
      if (chunkLineBuffer.size() == 0 || endByte != '\n') {
        throw new IOException("Can't find chunk end");
      }
      // Clearing the '\r' and going back to -1 makes the next call read a new size line.
      chunkLineBuffer.reset();
      chunkRemaining = -1;
      return;
    }

    int written;
    // When the chunk runs past this buffer, all remaining bytes are written and the rest is owed
    // by later reads.
    if (chunkRemaining > buffer.remaining()) {
      written = buffer.remaining();
      if (cache.writeEntry(cacheHandle, buffer, false) != written) {
        throw new IOException("Can't write chunk");
      }
      chunkRemaining -= written;
      bodyLength += written;
    } else {
      int prevLimit = buffer.limit();
      // Otherwise the limit is cut to the chunk end so the write stops there, and the old limit is
      // restored afterwards. For example, 10 owed with 25 remaining writes 10 and leaves 15 bytes
      // starting with the CRLF.
      ByteBufferHelper.limit(buffer, buffer.position() + chunkRemaining);
      written = chunkRemaining;
      if (cache.writeEntry(cacheHandle, buffer, false) != written) {
        throw new IOException("Can't write chunk");
      }
      ByteBufferHelper.limit(buffer, prevLimit);
      bodyLength += written;
      chunkRemaining = 0;
    }
  }

  /**
   * Parses a hex size line that ends in CRLF, ignoring any chunk extensions after ';'. A line split
   * across buffers is kept in chunkLineBuffer and -1 is returned until it is complete.
   */
  public final int readChunkLength(ByteBuffer buffer) throws IOException {
    while (buffer.hasRemaining()) {
      byte nextByte = buffer.get();
      chunkLineBuffer.write(nextByte);
      if (nextByte == '\n') {
        // The line is checked only at a '\n'. A '\n' without a preceding '\r' leaves the bytes
        // buffered, and reading goes on.
        String chunkLine = chunkLineBuffer.toString("UTF-8");
        if (chunkLine.endsWith("\r\n")) {
          chunkLineBuffer.reset();
          try {
            // For example, "1a;name=v\r\n" loses its CRLF and extension, leaving "1a", which
            // parses as 26.
            String chunkLenStr = chunkLine.substring(0, chunkLine.length() - 2).split(";", 2)[0];
            return Integer.parseInt(chunkLenStr.trim(), 16);
          } catch (NumberFormatException e) {
            throw new IOException("Can't parse chunk length");
          }
        }
      }
    }
    // The buffer ran out mid-line, so the bytes stay in chunkLineBuffer for the next call.
    return -1;
  }
}
