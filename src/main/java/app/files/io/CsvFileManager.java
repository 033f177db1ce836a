/*
 * Keeps one CSV writer per file name, shared by all threads through a lock on the map, and closes
 * and forgets them all when the user changes, so later calls reopen the files.
 */
package app.files.io;

import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;

import org.slf4j.Logger;

public class CsvFileManager implements CsvFileManagerApi {
	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(
			CsvFileManager.class.getSimpleName());
	public final Map handlers = new HashMap();
	
	@Override
	public CsvHandler getHandler(String filename, String... headers) {
		synchronized (handlers) {
			CsvHandler result = (CsvHandler) handlers.get(filename);
			// headers only matter the first time a filename is requested; later calls get the
			// cached writer whatever headers they pass.
			if (result == null) {
				result = createHandler(filename, headers);
				LOG.debug("Created csvFileHandler for {}", filename);
				handlers.put(filename, result);
			}
			return result;
		}
	}
	
	@Override
	public void onMultiUserChange() {
		synchronized (handlers) {
			// Closes cached handlers, then drops them.
			for (Object handler : handlers.values()) {
				if (handler instanceof Handler) {
					((Handler) handler).close();
				}
			}
			handlers.clear();
		}
	}
	
	public CsvHandler createHandler(String filename, String... headers) {
		try {
			return new CsvFileHandler(filename, headers);
		} catch (IOException e) {
			// Open failures surface as an unchecked IllegalStateException.
			throw new IllegalStateException("Unexpected error opening "+ filename, e);
		}
	}
}
