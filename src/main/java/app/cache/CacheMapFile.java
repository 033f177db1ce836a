package app.cache;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.slf4j.Logger;

import app.core.TextUtils2;

/**
 * The CacheMapFile class uses the names of the binary and header files to map from
 * the response URL to the cache provider filenames.
 */
public class CacheMapFile {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheMapFile.class.getName());

	// The map file's name without a file extension.
	public final String cacheName;

	// The map file's directory of where the cache files are located.
	public final String cacheDir;

	/**
	 * Class constructor specifying the name and directory containing the cached file.
	 */
	public CacheMapFile(String name, String cacheDir) {
      this.cacheName = name;
      this.cacheDir = cacheDir;
    }

	/**
	 * Adjusts the name with the appropriate file extension for the response mapfile file.
	 */
	public static String mapFileName(String name) {
		return name + ".responsemapfile";
	}

	/**
	 * Reads the reference of the cached file from this class's map file.
	 *
	 * @return The filename of the cached file's body.
	 */
	public String readReference() throws NotFoundException {
    	File file = getMapFile();
    	BufferedReader rdr = null;
		FileInputStream fis = null;
		String fname;

		try {
			fis = new FileInputStream(file);
			rdr = new BufferedReader(new InputStreamReader(fis, TextUtils2.UTF8));

			// Only the first line is read; the map file holds a single reference and null means it
			// is empty.
			fname = rdr.readLine();

		} catch (NullPointerException ne) {
			throw new NotFoundException("CacheMapFile not found", ne);
		} catch (FileNotFoundException fne) {
			throw new NotFoundException("CacheMapFile error: " + fne.getMessage(), fne);
		} catch (IOException ioe) {
			throw new NotFoundException("CacheMapFile error: " + ioe.getMessage(), ioe);
		} finally {
			if (rdr != null) {
				try {
					rdr.close();
				} catch (IOException ioe) {
					// ignore	
				}
			}
		}

		return fname;
	}

	public final File getMapFile() throws NotFoundException {

    	if (cacheDir == null) {
			throw new NotFoundException("No cacheDir given");
		}

		File dir = new File(cacheDir);
		// Asking for the map file creates its directory as a side effect, even for reads.
		if (!(dir.exists() && dir.isDirectory())) {
			boolean mkdirs = dir.mkdirs();
			if (!mkdirs) {
				throw new NotFoundException("Unable to create directory: " + cacheDir);
			}
		}

		// E.g. name "abc" in dir "d" gives d/abc.responsemapfile.
		return new File(cacheDir, mapFileName(cacheName));
	
	}

	public final boolean deleteStaleReference(String newReference) {
		try {
			String oldReference = readReference();
			if (LOG.isDebugEnabled()) {
				LOG.debug("newReference={} oldReference={}",
						newReference.replaceAll("[\r\n]", ""), oldReference.replaceAll("[\r\n]", ""));
			}
			// A missing or matching old reference counts as success; matching ignores case.
			return oldReference == null || oldReference.equalsIgnoreCase(newReference) ?
				true : new File(cacheDir, oldReference).delete();
		} catch (NotFoundException | NullPointerException e) {
			return false;
		}
	}

	/** This saves a pointer to whichever Datafile we are using for this map entry **/
	public void writeReference(String reference) throws NotFoundException {
    	File file = getMapFile();
    	BufferedWriter wr = null;
		FileOutputStream fos = null;

		try {
			// The old data file is removed before the map file is overwritten so it is not left
			// without a pointer.
			deleteStaleReference(reference);
			// The stream truncates, so the file only ever holds the latest reference.
			fos = new FileOutputStream(file);
			wr = new BufferedWriter(
				new OutputStreamWriter(fos, TextUtils2.UTF8));
			wr.write(reference);
		} catch (NullPointerException ne) {
			throw new NotFoundException("CacheMapFile error: " + ne.getMessage(), ne);
		} catch (IOException ioe) {
			throw new NotFoundException("CacheMapFile error: " + ioe.getMessage(), ioe);
		} finally {
			if (wr != null) {
				try {
					wr.close();
				} catch (IOException ioe) {
					// ignore
				}
			}
		}
	}

}
