package app.cache2;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;

/**
 * File-backed {@link ResponseBody2}. The file is opened read-only when the body is created.
 */
public class FileResponseBody implements ResponseBody2 {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(FileResponseBody.class.getName());

	public final RandomAccessFile randomAccessFile;
	public final File file;

	/**
	 * A missing file leaves randomAccessFile null; readInto then copies nothing and close does
	 * nothing.
	 */
	public FileResponseBody(File f) {
		file = f;
		RandomAccessFile tmp = null;
		try {
			tmp = new RandomAccessFile(file, "r");
		} catch (FileNotFoundException e) {
			// a missing file leaves the body without a readable file
		} finally {
			randomAccessFile = tmp;
		}
	}

	@Override
	public String getPath() {
		return file.getAbsolutePath();
	}

	@Override
	public long getLength() {
		// Read from the file system on each call, so it can change if the file is rewritten while
		// open.
		return file.length();
	}

	public long getLastModified() {
		return file.lastModified();
	}

	/**
	 * Copies data from underlying file into the given buffer starting from the given offset.
	 */
	@Override
	public void readInto( ByteBuffer buffer, int offset ) {
		if ( file.length() > offset && randomAccessFile != null ) {
			FileChannel ch = randomAccessFile.getChannel();
			try {
				// Positional read: fills at most buffer's remaining space from offset without
				// moving the channel position; an IOException is logged and leaves the buffer
				// partly filled.
				ch.read( buffer, offset );
			} catch (IOException e) {
				LOG.warn("ResponseBodyFile.read", e);
			}
		}
	}

	@Override
	public boolean exists() {
		return file.exists();
	}

  @Override
  public void close() {
    if (randomAccessFile != null) {
      try {
        randomAccessFile.close();
      } catch (IOException e) {
        LOG.warn("ResponseBodyFile.close", e);
      }
    }
  }

	@Override
	public String getName() {
		return file.getName();
	}
}
