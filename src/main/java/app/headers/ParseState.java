/*
 * Holds the mutable progress of reading one response body across repeated calls, so a reader can
 * resume where the previous call stopped. HttpResponse.processIncremental stores the
 * Content-Length here, tests complete to decide when reading has finished, and passes bodyBytes to
 * the listener. Body readers read and write the remaining fields directly or through the
 * accessors.
 */
package app.headers;

import java.nio.ByteBuffer;

/** Used to persist state across response body read invocations. */
public class ParseState {
   public int state = 0; // Current read state
   public boolean complete = false;
   public boolean chunkedTrailer = false;
   /**
    * -1 means no usable Content-Length has been recorded.
    */
   public int contentLength = -1;
   public boolean chunked = false;
   public boolean keepAlive = true;
   /**
    * -1 means no chunk size has been set yet.
    */
   public int chunkSize = -1;
   public int bytesRead = 0;
   public int headerLines = 0;
   public ByteBuffer lineBuffer = null;
   /**
    * Null until set, which means the gzip status is still undetermined, as distinct from false.
    */
   public Boolean gzipped = null;
   public StringBuilder bodyBuilder = null;
   public ByteBuffer bodyBuffer = null;
   public int totalLength = -1;
   public int bodyBytesRead = 0;
   public boolean finished = false;
   /**
    * Grows through addBodyBytes; this is the count handed to onBodyProgress.
    */
   public int bodyBytes = 0;           // Total body bytes read
   public int lineNumber = 0;

   public int getBodyBytes() {
      return bodyBytes;
   }

   public StringBuilder getBodyBuilder() {
      return bodyBuilder;
   }

   public int getHeaderLines() {
      return headerLines;
   }

   public int getChunkSize() {
      return chunkSize;
   }

   public int getBytesRead() {
      return bytesRead;
   }

   public int getContentLength() {
      return contentLength;
   }

   public int getLineNumber() {
      return lineNumber;
   }

   public void addBodyBytes(int bytes) {
      bodyBytes += bytes;
   }

   public void incrementHeaderLines() {
      ++headerLines;
   }

   /**
    * Returns the count before incrementing: 0 on the first call, 1 on the next.
    */
   public int nextBytesRead() {
      return bytesRead++;
   }

   public void incrementLineNumber() {
      ++lineNumber;
   }

   public Boolean getGzipped() {
      return gzipped;
   }

   public boolean isKeepAlive() {
      return keepAlive;
   }

   /**
    * Drives both the return value of feedIncremental and HttpResponse.isComplete.
    */
   public boolean isComplete() {
      return complete;
   }

   public boolean isChunked() {
      return chunked;
   }

   public void setState(int state) {
      this.state = state;
   }

   public void setHeaderLines(int headerLines) {
      this.headerLines = headerLines;
   }

   public void setChunkSize(int chunkSize) {
      this.chunkSize = chunkSize;
   }

   public void setGzipped(Boolean gzipped) {
      this.gzipped = gzipped;

      // Makes sure bodyBuilder is non-null after the call; an existing builder is kept.
      if (bodyBuilder == null) {
         bodyBuilder = new StringBuilder();
      }
   }

   public void setContentLength(int contentLength) {
      this.contentLength = contentLength;
   }

   public void setLineNumber(int lineNumber) {
      this.lineNumber = lineNumber;
   }

   public void setKeepAlive(boolean keepAlive) {
      this.keepAlive = keepAlive;
   }

   public void setComplete(boolean complete) {
      this.complete = complete;
   }

   public void setChunkedTrailer(boolean chunkedTrailer) {
      this.chunkedTrailer = chunkedTrailer;
   }

   public void setChunked(boolean chunked) {
      this.chunked = chunked;
   }
}
