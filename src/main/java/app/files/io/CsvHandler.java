/*
 * Writes one CSV row per call, one value per column.
 */
package app.files.io;

public interface CsvHandler {
	void writeRecord(Object... values);
}
