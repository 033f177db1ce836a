/*
 * Lists a directory by pulling entry names one at a time from a DirectoryReader that the factory
 * opens with the lastModified bound. listFiles can also copy each entry's reported time onto the
 * file and skips entries that fail, while listNames applies a name filter only. Both return an
 * empty list when the directory or factory is null, or when the directory cannot be read, and both
 * close the reader afterwards.
 */
package app.files.io;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Lists the entries of a directory through a DirectoryReader.
 */
public class DirectoryLister {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DirectoryLister.class.getName());
	public final File directory;
	public final DirectoryReaderFactory readerFactory;
	public final Long lastModified;
	public final boolean preserveTimes;

	public DirectoryLister(File directory, DirectoryReaderFactory readerFactory) {
		this(directory, readerFactory, null, false);
	}

	/**
	 * Returns the files of the directory that the filter accepts.
	 */
	public List listFiles(FileFilter filter) {
		List files = new LinkedList();
		if (directory != null && readerFactory != null) {
			DirectoryReader reader = null;
			try {
				reader = readerFactory.openReader(directory, lastModified);
				// A one-element array serves as an out-parameter: nextName writes the entry's time
				// into time[0].
				long[] time = { 0 };
				String entryName;
				while ((entryName = reader.nextName(time)) != null) {
					try {
						File full = new File(directory, entryName);
						// The time is only applied when preserveTimes is set and the reported time
						// is positive, and a refused update is only logged.
						if (preserveTimes && (time[0] > 0) && !full.setLastModified(time[0])) {
							LOG.debug("Failed to set last modified time: {}", full);
						}
						if (filter.accept(full)) {
							files.add(full);
						}
					} catch (Exception e) {
						LOG.warn("Error analyzing file, ignoring: {}, {}", entryName, e.getMessage());
					}
				}
			} catch (FileNotFoundException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Cannot read " + directory);
				}
			} catch (IOException e) {
				LOG.warn("Error getting DirectoryReader", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
		return files;
	}

	public List listNames(FilenameFilter filter) {
		List names = new LinkedList();
		if (directory != null && readerFactory != null) {
			DirectoryReader reader = null;
			try {
				reader = readerFactory.openReader(directory, lastModified);
				String next;
				// null is passed for the time array because no times are needed here; the list
				// holds File objects built from directory and name.
				while ((next = reader.nextName(null)) != null) {
					if (filter.accept(directory, next)) {
						names.add(new File(directory, next));
					}
				}
			} catch (FileNotFoundException e) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Cannot read " + directory);
				}
			} catch (IOException e) {
				LOG.warn("Error getting DirectoryReader", e);
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
		return names;
	}

	public DirectoryLister(File directory, DirectoryReaderFactory readerFactory, Long lastModified,
			boolean preserveTimes) {
		this.directory = directory;
		this.readerFactory = readerFactory;
		this.lastModified = lastModified;
		this.preserveTimes = preserveTimes;
	}
}
