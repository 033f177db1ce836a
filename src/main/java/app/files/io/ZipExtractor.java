/*
 * Copies the contents of the first entry of a zip stream to the output and returns the number of
 * bytes written. Later entries are ignored, an archive with no entries yields 0, and both streams
 * are closed when it finishes.
 */
package app.files.io;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor implements StreamExtractor {
	/**
	 * This buffer is shared by every call on the instance, so one instance must not run extract on
	 * two threads at once.
	 */
	public final byte[] buffer = new byte[16 * 1024];

	@Override
	public long extract(InputStream in, OutputStream out)
			throws IOException {
		ZipInputStream zin = new ZipInputStream(in);
		try {
			long result = 0;
			ZipEntry next = zin.getNextEntry();
			// Only the first entry is read, because getNextEntry is called once.
			if (next != null) {
				for (int read; (read = zin.read(buffer)) != -1; result += read) {
					out.write(buffer, 0, read);
				}
			}
			return result;
		} finally {
			IOUtils.closeQuietly(zin);
			IOUtils.closeQuietly(out);
		}
	}
}
