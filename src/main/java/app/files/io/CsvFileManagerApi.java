/*
 * Hands out CSV writers by file name and drops them all on a user change.
 */
package app.files.io;

public interface CsvFileManagerApi {
	CsvHandler getHandler(String filename, String... headers);
	
	void onMultiUserChange();
}
