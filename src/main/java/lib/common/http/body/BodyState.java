package lib.common.http.body;

/**
 * Where the incremental reading of a message body stands (HttpMessage.setBodyIncremental): the
 * framing found in the headers, the chunk being read and whether the body is complete.
 */
public class BodyState {
    /** Content-Length; -2 before it was looked up, -1 when unknown (read until the connection closes). */
    public int contentLength = -2;
    /** Null until the framing was worked out on the first call. */
    public Boolean chunked = null;
    public StringBuilder chunkLine;
    /** Length of the chunk being read; -1 while its size line is awaited. */
    public int chunkLength = -1;
    public int chunkBytesRead = 0;
    public int totalRead = 0;
    public int lineEndCount = 0;
    public boolean skipLineEnd = false;
    public boolean reading = false;
    public boolean complete = false;
    /** What the reader attached to the finished body (handed to the response listener). */
    public Object data;
}
