/*
 * Maps a file to its NamedTimestamp, or throws NotFoundException.
 */
package app.files.io;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.File;

public interface TimestampProvider {
	NamedTimestamp readTimestamp(File file) throws NotFoundException;
}
