/*
 * Writes CSV rows through the java.util.logging file machinery: writeRecord wraps a row in a
 * CsvLogRecord and publishes it, and CsvFormatter joins its values with commas. The header row is
 * emitted as the formatter's head only when the file is new. The files rotate, up to maxFileCount
 * files of maxFileSize bytes each, and are opened in append mode.
 */
package app.files.io;

import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.slf4j.Logger;

import app.core.Preconditions2;
import app.core.FileMetadata;

public class CsvFileHandler extends FileHandler implements CsvHandler {
	public static final Logger log = MoboLogger.INSTANCE.getLogger(
			CsvFileManager.class.getSimpleName());
	public static int maxFileCount = 5;
	/**
	 * 100 * 1024 * 1024 = 104857600 bytes. These statics are read in the constructor, so changing
	 * them only affects handlers created later.
	 */
	public static int maxFileSize = 100 * 1024 * 1024;     // 100MB per file
	public final String baseName;
	public final String path;
	
	public CsvFileHandler(String name, String[] headers) throws IOException {
		super(logPath(name), maxFileSize, maxFileCount, true);
		// With a count above one and no %g in the pattern, FileHandler appends the generation
		// after a dot, so the current file is name.0.
		path = logPath(name) + ".0";
		baseName = name;
		setFormatter(new CsvFormatter(true, headers, path));
		// This check runs after super has already opened the log files.
		Preconditions2.check(!Platform.isApple(), "Get CsvFileHandlerAPI through CsvFileManager");
	}
	
	public static String logPath(String name) {
		return MoboPaths.getLogsPath() + File.separator + name;
	}
	
	@Override
	public void writeRecord(Object... row) {
		publish(new CsvLogRecord(row));
	}
	
	public static class CsvLogRecord extends LogRecord {
		public final Object[] values;
		
		public CsvLogRecord(Object[] values) {
			// Each row is logged at WARNING with an empty message; only the values array matters
			// to the formatter.
			super(Level.WARNING, "");
			this.values = values;
		}
	}
	
	public static class CsvFormatter extends Formatter {
		public final boolean writeHeader;
		public final String[] headers;
		public final String filePath;
		
		public CsvFormatter(boolean writeHeaders, String[] headers, String filePath) {
			Preconditions2.check(headers.length > 0);
			this.writeHeader = writeHeaders;
			this.headers = headers;
			this.filePath = filePath;
		}
		
		@Override
		public String format(LogRecord record) {
			CsvLogRecord cRecord = (CsvLogRecord) record;
			// Any record that is not a CsvLogRecord throws ClassCastException, and a row must have
			// exactly as many values as there are headers.
			Preconditions2.check(cRecord.values.length == headers.length);
			return addValues(cRecord.values);
		}
		
		public final String addValues(Object[] values) {
			StringBuilder builder = new StringBuilder();
			// Values are written in string form with no quoting, so null becomes the text null;
			// headers {time,url} with row (5,a) give 5,a followed by a newline.
			if (values != null && values.length > 0) {
				for (int i = 0; i < values.length; i++) {
					builder.append(values[i]);
					if (i < values.length - 1)
						builder.append(',');
				}
			}
			// The newline is added only when writeHeader is set, and CsvFileHandler always sets
			// it.
			if (writeHeader)
				builder.append('\n');
			String result = builder.toString();
			log.debug("CSV: {}", result);
			return result;
		}
		
		@Override
		public String getHead(Handler h) {
			try {
				// If the check throws SecurityException, no header row is written.
				if (FileMetadata.isNewFile(getFilePath())) {
					log.warn("CSV: New file, writing headers");
					return addValues(headers);
				}
			} catch (SecurityException e) {
				log.error("CSV: Unable to check file for header row", e);
			}
			return "";
		}
		
		public String getFilePath() {
			return filePath;
		}
	}
}
