/*
 * Yields entry names one by one, null at the end; the caller closes it.
 */
package app.files.io;

public interface DirectoryReader {
  String nextName(long[] lastModified);

  void close();
}
