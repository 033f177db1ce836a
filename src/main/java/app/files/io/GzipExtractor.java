/*
 * Decompresses a gzip stream into the output and returns the number of bytes copied. All three
 * streams are closed quietly in the finally block, whether or not the copy succeeds, so the
 * caller's streams cannot be used after the call.
 */
package app.files.io;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class GzipExtractor implements StreamExtractor {

  @Override
  public long extract(InputStream in, OutputStream out) throws IOException {
    GZIPInputStream input = null;
    try {
      input = new GZIPInputStream(in);
      return IOUtils.copy(input, out);
    } finally {
      IOUtils.closeQuietly(input);
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out);
    }
  }
}
