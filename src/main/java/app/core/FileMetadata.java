/*
 * Static file helpers built on java.io and commons-io. They copy single files or regex-filtered
 * folder contents, delete directory trees through DirectoryLister callbacks, split names into base
 * and extension, detect line endings and rotate numbered backups. A fixed, ordered list of search
 * directories backs lookup, reading and writing of relative paths, so the first directory that has
 * or accepts a file wins. Many short public methods only forward to another helper under a second
 * name.
 */
package app.core;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.files.io.DirectoryLister;
import app.files.io.DirectoryReaderFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.SneakyThrows;

import org.slf4j.Logger;

public abstract class FileMetadata {

    public static final Logger logger =  MoboLogger.INSTANCE.getLogger(FileMetadata.class.getName());

    /**
     * The age check runs only when fromSourceToTarget is true; with false the copy is
     * unconditional, and timestamps are never preserved here.
     */
    public static void copyIfNewer(File source, File destination, boolean fromSourceToTarget) throws IOException {
        copyFile(source, destination, fromSourceToTarget, false);
    }

    /**
     * Skips only when the flag is set and the destination is strictly newer: a source at 1000 and
     * a destination at 2000 are left alone, while equal times copy again. FileOutputStream
     * truncates an existing destination, so no old tail survives.
     */
    public static void copyFile(File source, File destination, boolean copyFromSourceToTarget, boolean preserveTimeStamps) throws IOException {
        if (copyFromSourceToTarget && destination.exists() && destination.lastModified() > source.lastModified()) {
            return;
        }
        if (!destination.exists()) {
            if (!destination.createNewFile()) {
                logger.warn("Failed to create enw file: {}", destination);
            }
        }
        try (FileChannel sourceChannel = new FileInputStream(source).getChannel();
             FileChannel destinationChannel = new FileOutputStream(destination).getChannel()) {
            destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        } finally {
            // the time stamp is also copied when the copy fails
            if (preserveTimeStamps && !destination.setLastModified(source.lastModified())) {
                logger.warn("Failed to set last modified time for {}", destination);
            }
        }
    }

    public static void copyFileByPath(String pathToSource, String pathToDestination) throws IOException {
        copyIfNewerByPath(pathToSource, pathToDestination, false);
    }

    public static void copyIfNewerByPath(String pathToSource, String pathToDestination, boolean asFile) throws IOException {
        copyIfNewer(new File(pathToSource), new File(pathToDestination), asFile);
    }

    public static int copyMatchingFiles(String sourceFolderPath, String filterRegEx, String destinationFolderPath) throws NotFoundException {
        File sourceFolder = new File(sourceFolderPath);
        File destinationFolder = new File(destinationFolderPath);
        if (!sourceFolder.exists() || !sourceFolder.canRead()) {
            throw new NotFoundException("Invalid folder: " + sourceFolderPath);
        }
        if (!destinationFolder.exists()) {
            throw new NotFoundException("Invalid folder: " + destinationFolderPath);
        }
        File[] filesMatching = sourceFolder.listFiles();
        if (filesMatching == null) {
            return 0;
        }
        int copiedFiles = 0;
        // A null regex accepts every file, and a malformed one throws PatternSyntaxException
        // before anything is copied. matches() tests the whole name, so ".*\.txt" selects a.txt
        // but "\.txt" does not.
        final Pattern filter = (filterRegEx != null) ? Pattern.compile(filterRegEx) : null;
        for (File fileMatching : filesMatching) {
            // Subdirectories are skipped, and each copy passes false, so existing destination
            // files are overwritten; the count rises only after a copy returns without an
            // IOException.
            if (fileMatching.isFile() && (filter == null || filter.matcher(fileMatching.getName()).matches())) {
                try {
                    copyIfNewer(fileMatching,
                            new File(destinationFolder, fileMatching.getName()), false);
                    ++copiedFiles;
                } catch (IOException ignore) {
                    /* files that fail to copy are skipped */
                }
            }
        }
        return copiedFiles;

    }

    /**
     * Returns the number of plain files deleted; directories removed along the way are not
     * counted. A missing path returns 0, and an existing non-directory throws NotFoundException.
     */
    public static int deleteRecursively(String path, final boolean deleteRoot, final DirectoryReaderFactory readerFactory) throws NotFoundException {
        File dir = new File(path);
        if (!dir.exists()) {
            return 0;
        }
        if (!dir.isDirectory()) {
            throw new NotFoundException("Not a dir: " + path);
        }
        // A mutable counter the anonymous filter can update, since captured locals must be
        // effectively final.
        final AtomicInteger deleted = new AtomicInteger();
        DirectoryLister lister = new DirectoryLister(dir, readerFactory, 0L, false);
        // The filter acts as a visitor: each entry handed to accept is deleted there,
        // subdirectories by a recursive call that also removes them. Returning false rejects the
        // entry. Example: a.txt and sub/b.txt yield 2.
        lister.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    try {
                        deleted.addAndGet(deleteRecursively(file.toString(), true, readerFactory));
                    } catch (NotFoundException e) {
                        /* doesn't happen */
                    }
                } else {
                    if (file.delete()) {
                        deleted.getAndIncrement();
                    }
                }
                return false;
            }
        });
        // The root is removed only after its contents, since File.delete fails on a non-empty
        // directory; a failure is logged, not thrown.
        if (deleteRoot && !dir.delete()) {
            logger.warn("Failed to delete: {}", dir);
        }
        return deleted.get();
    }

    public static boolean existsInSearchDirs(String relativePath) {
        boolean exists = false;
        // The directory is prefixed by plain string concatenation with no separator added; the
        // first directory holding the path ends the search.
        for (String dir : searchDirs) {
            File f = new File(dir + relativePath);
            if (f.exists()) {
                exists = true;
                break;
            }
        }
        return exists;
    }



    /**
     * Order matters: reads and existence checks take the first directory holding the file, and
     * writes take the first that accepts one, so the bin directory is preferred.
     */
    public static final String [] searchDirs = new String [] {
            MoboPaths.BIN_DIR.toString(), MoboPaths.USER_DIR.toString(),
    };



    public static String stripExtension(File file) {
        return stripExtensionFromName(file.getName());
    }

    public static String stripExtensionFromName(String fileName) {
        int pos = fileName.lastIndexOf('.');
        // Cuts at the last dot only when it is neither the first nor the last character and comes
        // after the last separator: "a.tar.gz" gives "a.tar", while ".bashrc", "name." and, with
        // '/' as separator, "dir.d/file" come back whole.
        return (pos > 0 && pos < fileName.length() - 1 && pos > fileName.lastIndexOf(File.separatorChar))
                ? fileName.substring(0, pos) : fileName;
    }

    public static String getExtension(String fileName) throws NotFoundException {
        String ext = null;
        int pos = fileName.lastIndexOf('.');
        // Same dot rules as stripExtensionFromName but with no separator check: "a.tar.gz" gives
        // "gz", while ".bashrc" and "name." leave ext null and throw.
        if (pos > 0 && pos < fileName.length() - 1) {
            ext = fileName.substring(pos + 1, fileName.length());
        }
        if (ext == null) {
            throw new NotFoundException("No extension found");
        }
        return ext;
    }

    public static String getBaseName(File file) {
        String baseName;
        String fileName = file.getName();
        // Any last dot counts here, so ".bashrc" gives "" and "name." gives "name".
        int i = fileName.lastIndexOf('.');
        if (i != -1) {
            baseName = fileName.substring(0, i);
        } else {
            baseName = fileName;
        }
        return baseName;
    }

    public static String removeExtension(final String filename) {
        String baseName;
        int i = filename.lastIndexOf('.');
        // Unlike getBaseName, a name with no dot such as "readme" yields an empty string.
        if (i != -1) {
            baseName = filename.substring(0, i);
        } else {
            baseName = "";
        }
        return baseName;
    }

    public static String readFirstLineEnding(File path) throws IOException {
        String ending = "";
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(path))) {
            // available() serves as the end-of-data test; single bytes cast to char suffice to
            // recognise CR and LF.
            while (bis.available() > 0) {
                char ch = (char) bis.read();
                if (ch == '\n' || ch == '\r') {
                    ending = "" + ch;
                    // A following byte joins only if it is the other line-end character: CR then
                    // LF yields two characters, while LF then LF yields just LF.
                    if (bis.available() > 0) {
                        char next = (char) bis.read();
                        if (next != ch) {
                            if (next == '\r' || next == '\n') {
                                ending += next;
                            }
                        }
                    }
                    break;
                }
            }
        }
        return ending.isEmpty() ? null : ending;
    }

    public static String readDecodedText(String text) {
        try {
            // Treats the argument as a file path: its bytes go through StringUtils2.md5Of, then
            // StringUtils2.encodeHexString; any IOException, such as a missing file, yields null.
            return StringUtils2.encodeHexString(StringUtils2.md5Of(org.apache.commons.io.FileUtils.readFileToByteArray(new File(text))));
        } catch (IOException e) {
            return null;
        }
    }

    /** deleteRecursively under the name the cache directory calls it by. */
    public static int deleteRecursive(String path, boolean deleteRoot, DirectoryReaderFactory readerFactory) throws NotFoundException {
        return deleteRecursively(path, deleteRoot, readerFactory);
    }

    /** An extension (of a cache file) is valid when it is a valid file name part. */
    public static boolean isValidExtension(String extension) {
        return isValidFileName(extension);
    }

    /** The file's name up to its last dot (getBaseName). */
    public static String baseName(File file) {
        return getBaseName(file);
    }

    /** The cache key a resource file stands for: its name without the extension (stripExtension). */
    public static String keyOf(File file) {
        return stripExtension(file);
    }

    /** The key a file name stands for: the name without its extension (as keyOf for a File). */
    public static String toKey(String fileName) {
        return stripExtensionFromName(fileName);
    }

    /** The key a file stands for, read from its name (keyOf): response-header files are indexed by it. */
    public static String readContent(File file) {
        return keyOf(file);
    }

    /** Copies the files of the folder whose names match the regular expression (copyMatchingFiles); the count copied. */
    public static int copyFiles(String sourceFolderPath, String filterRegEx, String destinationFolderPath) throws NotFoundException {
        return copyMatchingFiles(sourceFolderPath, filterRegEx, destinationFolderPath);
    }

    /** The file name's extension (getExtension); NotFoundException when it has none. */
    public static String suffixOf(String fileName) throws NotFoundException {
        return getExtension(fileName);
    }

    /** existsInSearchDirs under the name the config store calls it by. */
    public static boolean fileExists(String fileName) {
        return existsInSearchDirs(fileName);
    }

    /** readFromSearchDirs under the name the config store calls it by (NotFoundException when no copy exists). */
    public static byte[] readBytes(String fileName) {
        return readFromSearchDirs(fileName);
    }

    /** A file is new while it is missing or empty (isEmptyFile), for example before a CSV header is written. */
    public static boolean isNewFile(String path) {
        return isEmptyFile(path);
    }

    public static boolean isEmptyFile(String text) {
        // File.length() is 0 for a path that does not exist, so a missing file also counts as
        // empty.
        return (new File(text)).length() == 0L;
    }

    public static boolean isValidFileName(String name) {

        // Rejects the nine characters < > : " / \ | ? *; an empty name passes, and a null name
        // throws NullPointerException.
        return name.indexOf('<') == -1 && name.indexOf('>') == -1 && name.indexOf(':') == -1
                && name.indexOf('"') == -1 && name.indexOf('/') == -1 && name.indexOf('\\') == -1
                && name.indexOf('|') == -1 && name.indexOf('?') == -1 && name.indexOf('*') == -1;

    }

    /**
     * SneakyThrows lets the IOException below escape undeclared. A read failure moves on to the
     * next directory, so an unreadable bin copy falls back to a readable user copy. Only when no
     * copy reads is the last IOException thrown, or NotFoundException when none exists.
     */
    @SneakyThrows
    public static byte[] readFromSearchDirs(String fileName) {
        IOException error = null;
        for (String dir : searchDirs) {
            File file = new File(dir + fileName);
            if (file.exists()) {
                try {
                    return org.apache.commons.io.FileUtils.readFileToByteArray(file);
                } catch (IOException readWriteError) {
                    /* may occur if this file has no read permission */
                    error = readWriteError;
                }
            }
        }
        if (error != null) {
            throw error;
        }
        throw new NotFoundException("File " + fileName + " does not exist in " + Arrays.toString(searchDirs));
    }

    /**
     * Shifts copies up one slot, starting from the highest so each target is emptied before it is
     * refilled. With 3: f.2 goes to f.3, f.1 to f.2, f to f.1, and the old f.3 is lost. Returns
     * how many slots were filled.
     */
    public static int rotateBackups(String oldFile, int numberBackups) {
        int fixed = 0;
        for (int i = numberBackups; i > 0; --i) {
            String sourcePath = (i > 1) ? (oldFile + "." + (i - 1)) : oldFile;
            File sourceFile = new File(sourcePath);
            if (sourceFile.exists() && sourceFile.isFile()) {
                File destinationFile = new File(oldFile + "." + i);
                // Rename needs an absent destination, so an existing one is deleted first; if that
                // or the rename fails, the file is copied instead, leaving the source in place.
                if ((!destinationFile.exists() || destinationFile.delete())) {
                    if (sourceFile.renameTo(destinationFile)) {
                        /* success */
                        ++fixed;
                        continue;
                    }
                }
                try {
                    copyFileByPath(sourceFile.getAbsolutePath(),
                            destinationFile.getAbsolutePath());
                    ++fixed;
                } catch (IOException e) {
                    /* failed to copy state */
                }
            }
        }
        return fixed;
    }

    /**
     * The first successful write returns its File; commons-io creates missing parent directories
     * and overwrites content. The loop ends only after every directory failed, so the last
     * IOException is rethrown.
     */
    @SneakyThrows
    public static File writeToSearchDirs(String fileName, byte[] data) {
        IOException error = null;
        for (String dir : searchDirs) {
            File file = new File(dir + fileName);
            try {
                org.apache.commons.io.FileUtils.writeByteArrayToFile(file, data);
                return file;
            } catch (IOException readWriteError) {
                /* may occur if this file has no write permission */
                error = readWriteError;
            }
        }
        Checks.isTrue(error != null);
        throw error;
    }

    public static class HeaderFileReader extends BufferedReader {

        public Pattern pattern;

        public HeaderFileReader(Reader reader, String rx) {
            super(reader);
            // A malformed regex leaves pattern null, and readLine then returns null at once
            // without reading.
            try {
                this.pattern = Pattern.compile(rx);
            } catch (PatternSyntaxException illegalRx) {
                this.pattern = null;
            }
        }

        public Pattern getPattern() {
            return pattern;
        }

        /** The first (next) line that matches the pattern; null when none is left. */
        public String getHeaderLine() throws IOException {
            return readLine();
        }

        @Override
        public final String readLine() throws IOException {
            // One Matcher is reused via reset; lines that do not fully match are consumed and
            // dropped. The method is final, so getHeaderLine and every readLine caller see only
            // matching lines.
            Matcher matcher = null;
            String line = null;
            if (pattern != null) {
                do {
                    line = super.readLine();
                    if (line != null) {
                        if (matcher == null) {
                            matcher = pattern.matcher(line);
                        } else {
                            matcher.reset(line);
                        }
                    }
                } while (line != null && !matcher.matches());
            }
            return line;
        }
    }
}
