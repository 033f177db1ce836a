/*
 * Opens a DirectoryReader; FileNotFoundException means the directory cannot be read.
 */
package app.files.io;

import java.io.File;
import java.io.IOException;

public interface DirectoryReaderFactory {
  DirectoryReader openReader(File directory, Long maxTime) throws IOException;
}
