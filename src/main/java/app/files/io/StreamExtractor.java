/*
 * Copies an input stream into an output, returning the count copied.
 */
package app.files.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamExtractor {
  long extract(InputStream in, OutputStream out) throws IOException;
}
