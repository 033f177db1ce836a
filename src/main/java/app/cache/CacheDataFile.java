/*
 * Wraps one data file in a cache directory and builds its sibling names as lookup key, a dot, then
 * a suffix. Writes go through writeBytes or writeChannel, and a read-only instance skips every
 * write, move and delete. moveToDir either records the file's current name in a CacheMapFile, when
 * a lookup key is set, or renames the file to the body name. resolveBodyName reads that map back
 * when data file naming is enabled in the global config, and otherwise derives the name from the
 * URL's extension.
 */
package app.cache;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import app.core.FileMetadata;
import app.core.UniqueFileName;

/**
 * Wrapper class to handle naming conventions associated with data files in the cache directory.
 */
public class CacheDataFile {

  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheDataFile.class.getSimpleName());

  public final String directory;
  public File file;
  public final boolean readOnly;

  /** Unique Lookup Key. */
  public String lookupKey = null;

  /**
   * The two hex strings are joined with no separator, e.g. key 255 and cacheTime 16 give "ff10".
   */
  public static String hexKey(int key, long cacheTime) {
    return Integer.toHexString(key) + Long.toHexString(cacheTime);
  }

  /**
   * Resolves the body file name, from the map file when data file names are enabled.
   * The first flag, if given, tells whether the map file supplied the name.
   */
  public static String resolveBodyName(String lookupKey, String fileName, String directory, boolean[] enableContentDisposition) {
    // The flag is cleared first so that every fallback return leaves it false; an empty array
    // means the caller doesn't want the flag.
    if (enableContentDisposition.length > 0)
      enableContentDisposition[0] = false;
    try {
      GlobalConfig cfg = MoboConfigInstance.get().getGlobal();
      if (cfg.getEnableDatafileContentDisposition() || cfg.getEnableDatafileUrl()) {
        // The map file's first line is the body name; any read failure arrives as
        // NotFoundException and falls back to derivation.
        String retName = new CacheMapFile(lookupKey, directory).readReference();
        if (enableContentDisposition.length > 0)
          enableContentDisposition[0] = true;
        return retName;
      } else {
        return deriveBodyName(lookupKey, fileName);
      }
    } catch (NotFoundException nfe) {
      return deriveBodyName(lookupKey, fileName);
    }
  }

  /**
   * Derives the body file name from the lookup key and the extension of the given file name.
   */
  public static String deriveBodyName(String lookupKey, String fileName) {
    // A null file name, or one with no usable extension, gives "<lookupKey>.body".
    if (fileName != null) {
        
      // Cut off the anchor.
      int poundSign = fileName.lastIndexOf('#');
      if (poundSign != -1) {
          fileName = fileName.substring(0, poundSign);
      }

      // Cut off everything after the querystring.
      int qs = fileName.lastIndexOf('?');
      if (qs != -1) {
          fileName = fileName.substring(0, qs);
      }

      int endOfName = fileName.lastIndexOf('.');
      // The dot may be neither the first nor the last character, so ".htaccess" and "page." both
      // fall through to "body".
      if ((0 < endOfName) && (endOfName < (fileName.length() - 1))) {
          
          // Only use an extension that comes after the last slash
          if (endOfName > fileName.lastIndexOf('/') && (endOfName + 1 < fileName.length())) {
              
              // Example: "/img/logo.png?v=2#top" loses "#top", then "?v=2", leaving extension
              // "png", so the result is "<key>.png" if FileMetadata accepts it; in "a.b/c" the dot
              // precedes the slash, so "body" is used.
              String extension = fileName.substring(endOfName + 1, fileName.length());
              // Never allow more than 9 characters
              if (extension.length() < 10 && FileMetadata.isValidExtension(extension)) {
                  return appendSuffix(lookupKey, fileName.substring(endOfName + 1, fileName.length()));
              }
          }
      }
    }
    return appendSuffix(lookupKey,"body");
  }

  /**
   * Example: "abc" and "body" give "abc.body".
   */
  public static String appendSuffix(String lookupKey, String ext) {
    StringBuilder sb = new StringBuilder(lookupKey);
    sb.append('.').append(ext);
    return sb.toString();
  }

  public static String responseHeadersName(String lookupKey) {
    return appendSuffix(lookupKey, "responseheaders");
  }

  public static String requestHeadersName(String lookupKey) {
    return appendSuffix(lookupKey, "requestheaders");
  }

  public CacheDataFile(String directory, String name, boolean readOnly) {
    this(directory, new File(directory, name), readOnly);
  }

  public CacheDataFile(String directory, String name) {
    this(directory, appendSuffix(name, "body"), false);
  }

  /**
   * The file is named from hexKey plus the given suffix, e.g. "ff10.hdr".
   */
  public CacheDataFile(String directory, int key, long cacheTime, String name, boolean readOnly) {
    this(directory, appendSuffix(hexKey(key, cacheTime), name), readOnly);
  }

  public CacheDataFile(String directory, File file, boolean readOnly) {
    this.directory = directory;
    this.file = file;
    this.readOnly = readOnly;
  }

  public File getFile() {
    return this.file;
  }

  public long moveToDir(String body, boolean writeLocks) {
    // The length is read before any rename, so the returned size is the original file's even when
    // the file is later deleted.
    long ret = readOnly ? 0 : this.file.length();

    if (readOnly) {
      return ret; // fail fast
    }

    if (!this.file.exists()) {
      LOG.warn(this.file.getAbsolutePath() + " doesn't exists, cannot rename");
      return 0;
    }

    // With a lookup key and a successful map write, the file keeps its name and the map points at
    // it; otherwise it is renamed to the body name.
    if (createMapFile()) {
      // file has been owned & marked with lookup
    } else {
      File newFile = new File(directory, body);

      // With writeLocks, an existing target is removed first, since File.renameTo can fail on some
      // platforms when the target exists.
      if (writeLocks && newFile.exists()) {
        if (!newFile.delete()) {
          LOG.debug("Unable to delete file " + body);
        }
      }

      // When the rename fails, the source file is deleted rather than left behind, yet the
      // original length is still returned.
      if (!this.file.renameTo(newFile)) {
        if (LOG.isDebugEnabled()) {
          String message = "Unable to rename file " + this.file.getName() + " to " + newFile.getPath();
          if (newFile.getName().endsWith("requestheaders")) { 
            LOG.trace(message);
          } else {
            LOG.debug(message);
          }
        }
        if (!this.file.delete()) {
          LOG.debug("Unable to delete file " + this.file.getName());
        }
      } else {
        // We need to make sure that the file really has the new last modified date
        if (!newFile.setLastModified(System.currentTimeMillis())) {
          LOG.debug("Failed to set last modified time: {}", newFile);
        }
      }
    }

    return ret;
  }

  /**
   * Returns false when no lookup key is set or the map file can't be written; writeReference first
   * deletes the file an older, differently named reference pointed to.
   */
  public boolean createMapFile() {
    if (lookupKey != null) {
      CacheMapFile mapFile = new CacheMapFile(lookupKey, directory);
      try {
        mapFile.writeReference(this.file.getName());
        return true;
      } catch (NotFoundException nfex) {
        LOG.warn("Unable to create mapfile for " + this.file.toString(), nfex);
      }
    }
    return false;
  }

  /**
   * Delete the file iff it has no lookup key.
   */
  public void deleteIfUnmapped() {
    // Read-only files and files with a lookup key are left on disk.
    if (this.file.exists() && !readOnly) {
      if (lookupKey == null && !this.file.delete()) {
          LOG.debug("Unable to delete file " + this.file.getName());
      }
    }
  }

  /**
   * Checks each suffix in CacheConstants.SUFFIXES against the base name from
   * FileMetadata.getBaseName and returns the existing files in that order.
   */
  public List listSiblings() {
    String baseFile = FileMetadata.getBaseName(this.file);
    List retList = new LinkedList();
    for (String ext : CacheConstants.SUFFIXES) {
      File siblingFile = new File(directory, appendSuffix(baseFile, ext));
      if (siblingFile.exists()) {
        retList.add(siblingFile);
      }
    }
    return retList;
  }

  /**
   * The caller owns the stream and must close it; append false truncates the file.
   */
  public final OutputStream openOutputStream(boolean append) throws FileNotFoundException {
      return new BufferedOutputStream(new FileOutputStream(file, append));
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /** True once the file has been written (it exists). */
  public boolean isComplete() {
    // An existing but empty file also counts as complete.
    return file != null && file.exists();
  }

  /**
   * The lookup key is set even when no rename succeeds; if the file doesn't exist yet, it simply
   * adopts the new unique name. After five failed renames the file keeps its old name.
   */
  public void renameUnique(String lookupKey, String body) throws AlreadyExistsException {
    this.lookupKey = lookupKey;
    File bodyFile = new File(directory, body);

    for (int i = 0; i < 5; i++) {
      UniqueFileName unique = new UniqueFileName(bodyFile.toString());
      File f = new File(unique.toString());
      if (!this.file.exists() || this.file.renameTo(f)) {
        this.file = f;
        break;
      }
    }
  }

  /**
   * Reuses the previous channel while it is still open, otherwise opens a new one with the append
   * flag, and returns it for the next call; the caller closes it. On a write failure the channel
   * is closed and the exception rethrown.
   */
  public FileChannel writeChannel(ByteBuffer data, boolean append, FileChannel previousChannel) throws IOException {
    if (readOnly) {
      return previousChannel;
    }

    FileChannel channel = previousChannel;
    try {
      if (channel == null || !channel.isOpen()) {
        FileOutputStream fos = new FileOutputStream(file, append);
        channel = fos.getChannel();
      }
      channel.write(data);
    } catch (IOException ioex) {
      LOG.warn("Can't write cache ", ioex);
      if (channel != null) {
        channel.close();
      }
      throw ioex;
    }
    return channel;
  }

  /**
   * Each call opens, writes and closes the file; the buffered data is flushed on close, and a
   * close failure is only logged.
   */
  public void writeBytes(byte[] data, boolean append) throws IOException {
    if (readOnly) {
      return;
    }

    OutputStream os = null;

    try {
      os = openOutputStream(append);
      os.write(data);
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          LOG.error("Error closing stream", e);
        }
      }
    }
  }

}
