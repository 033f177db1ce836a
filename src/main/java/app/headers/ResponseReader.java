package app.headers;

import java.io.InputStream;

import org.slf4j.Logger;

/** Reads a response body incrementally as data arrives on the connection. */
public interface ResponseReader {
   /**
    * Gives the request the response belongs to.
    */
   ConnectionCallback getRequest();

   /** Consume the stream as it becomes available.
    *
    * @return Number of bytes read */
   int read(InputStream is, Logger logger);

   /**
    * Decides from the state whether the whole body has been read.
    */
   boolean checkComplete(ParseState state);
}
