/*
 * Lists a directory through a native library, one entry per nextName call. It reads from a handle
 * that the constructor opens and close releases.
 */
package com.velledex.cacheengine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.files.io.DirectoryReader;

public class AndroidDirectoryReader implements DirectoryReader
{
    public final long nativeHandle;
    public final File directory;
    public final long timeout;

    static {
        System.loadLibrary("mobo_prochelper_v2");
    }

    /**
     * A null directory is rejected before any native call. Otherwise the native open runs first,
     * and a returned handle of -1 becomes a FileNotFoundException. A null timeout is stored as -1.
     */
    public AndroidDirectoryReader(File directory, Long timeout) throws IOException {
        if (directory == null) {
            throw new IOException("No directory specified");
        }
        this.nativeHandle = openDirectory(directory.getAbsolutePath());
        this.directory = directory;
        this.timeout = (timeout == null) ? -1 : timeout;
        if (nativeHandle == -1) {
            throw new FileNotFoundException("Unable to read " + directory);
        }
    }

    // Returns the next entry; its modification time in ms goes to modTimeMs[0]
    @Override
    public String nextName(long[] modTimeMs) {
        long[] modificationTime_s = new long[] {0};
        String ret = readDirectory(nativeHandle, directory.getAbsolutePath(), timeout, modificationTime_s);
        if (modTimeMs != null && modTimeMs.length > 0) {
            // The native side reports seconds, so 1500 becomes 1500000 ms. A null or empty array
            // is allowed and simply drops the time.
            modTimeMs[0] = modificationTime_s[0] * 1000L;
        }
        return ret;
    }

    @Override
    public void close()
    {
        closeDirectory(nativeHandle);
    }

    //-------------------------------------------------------------
    // Native calls
    private synchronized static native long openDirectory(String path);
    private synchronized static native String readDirectory(long nativeHandle, String path, long lastUpdateTimeMs, long[] modificationTime_s);
    private synchronized static native void closeDirectory(long nativeHandle);
}
