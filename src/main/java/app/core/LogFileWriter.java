/*
 * Appends lines taken from a queue to a file in UTF-8, with one lock guarding both the choice of
 * file and each write, so a file change cannot land in the middle of a batch.
 */
package app.core;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogFileWriter {

  public File file;

  /**
   * This lock is shared with setFile, while getFile reads the field without taking it.
   */
  public final Lock LOCK = new ReentrantLock();

  public void setFile(File file) {
    LOCK.lock();
    try {
      this.file = file;
    } finally {
      LOCK.unlock();
    }
  }
  
  public File getFile() {
    return this.file;
  }

  public void writeLines(Queue<String> queue, int count) throws IOException {

    // Checked before locking, so a null or empty queue never takes the lock.
    if (queue == null || queue.isEmpty()) {
      return;
    }

    LOCK.lock();
    try {
      if (file == null) {
        return;
      }
      int linesWritten = 0;
      // The file is opened in append mode on each call and closed by try-with-resources, which
      // flushes the buffer.
      try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), TextUtils2.UTF8))) {

        // append at most 'count' lines, stopping early when the queue runs empty
        while (linesWritten < count) {
          String line = queue.poll();
          if (line == null) {
            break;
          }
          writer.write(line);
          writer.newLine();
          linesWritten++;
        }
      }
    } finally {
      LOCK.unlock();
    }

  }
}
