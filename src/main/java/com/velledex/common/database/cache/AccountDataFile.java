/*
 * Keeps a blob of account data as a file in a per-account cache directory, or only in memory. The
 * file path comes from getAccountDataFileName, which hashes a random per-instance id together with
 * the owner and account ids, so names differ per instance but match for a clone or a deserialized
 * copy. Constructors that take data write the file at once. getBytes and loadLocalData read it
 * back, getLocalData hands the in-memory bytes over once, and cleanup deletes the file.
 */
package com.velledex.common.database.cache;

import com.velledex.utilities.logging.MoboLogger;

import lib.core.common.database.cache.CacheDirectories;
import lib.core.common.reporting.CacheLogger;
import lib.core.common.reporting.CacheLoggerFactory;
import lib.core.services.callbacks.PurgeCallback;
import lib.core.utils.general.HashBuilder;
import lib.core.utils.general.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.UUID;

import org.slf4j.Logger;

public class AccountDataFile implements Serializable, Cloneable {
    private static final long serialVersionUID = 1503355413998195242L;
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(AccountDataFile.class
            .getName());
    /**
     * Used only when the cache directory cannot be created.
     */
    private static final CacheLogger MMC = CacheLoggerFactory.getLogger(AccountDataFile.class);

    /**
     * Fixed when the object is built and used by equals, hashCode and the file name. Object.clone
     * and serialization both carry it over, so such copies point at the same file.
     */
    private final int _uid = UUID.randomUUID().hashCode();

    /**
     * Appended straight after CacheDirectories.rootFor(acctUid), with no separator added here.
     */
    public static final String DIRECTORY_EXTENSION = "pending_write";
    private static final String EXTENSION = ".AccountData";

    private int _ownerUid;
    private int _acctUid;
    /**
     * Set by the bypass constructor or loadLocalData, and cleared by getLocalData.
     */
    private byte[] localData;

    /**
     * Only builds the path string; getAccountDataFileName is what creates the directory.
     */
    public static String getAccountDataFileDirectory(int acctUid) {
        StringBuilder builder = new StringBuilder();
        builder.append(CacheDirectories.rootFor(acctUid));

        builder.append(DIRECTORY_EXTENSION);
        return builder.toString();
    }

    /**
     * Returns whatever CacheDirectories.purge returns for this account's directory; purgeAll and
     * callback pass through unchanged.
     */
    public static int purgeCacheDir(int acctUid, boolean purgeAll, PurgeCallback callback)
            throws IllegalAccessException {
        File accountDataCacheDir = new File(getAccountDataFileDirectory(acctUid));
        return CacheDirectories.purge(accountDataCacheDir, acctUid, purgeAll, callback);
    }

    /**
     * Creates an account data file reference for the given owner and account.
     */
    public AccountDataFile(int owner, int acct) {
        _ownerUid = owner;
        _acctUid = acct;
    }

    /**
     * Null data writes nothing, so getBytes later returns null.
     */
    public AccountDataFile(int owner, int acct, byte[] localData) throws IOException {
        this(owner, acct);
        saveAccountData(localData);
    }

    /**
     * Creates an account data file and writes the contents of the given stream to it.
     * 
     * @throws IOException if the file cannot be written
     */
    public AccountDataFile(int owner, int acct, InputStream accountDataStream) throws IOException {
        this(owner, acct);
        saveAccountData(accountDataStream);
    }

    /**
     * Keeps the bytes in memory only and writes no file, so getBytes returns null unless a file
     * with this instance's name already exists.
     */
    public AccountDataFile(int owner, int acct, byte[] localData, boolean bypassStorage) {
        this(owner, acct);
        this.localData = localData;
    }

    /**
     * FileOutputStream truncates any existing file of the same name. getAccountDataFileName may
     * create the directory or throw before anything is written, and the finally block closes the
     * stream even if the write fails.
     */
    private void saveAccountData(byte[] accountData) throws IOException {
        if (accountData != null) {
            String filename = getAccountDataFileName();
            File file = new File(filename);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));

            try {
                LOGGER.info("Creating account data file: " + filename);
                out.write(accountData);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Wrote " + accountData.length + " bytes to " + filename);
                }
            }

            finally {
                out.close();
            }
        }
    }

    private void saveAccountData(InputStream accountDataStream) throws IOException {
        if (accountDataStream != null) {
            String filename = getAccountDataFileName();
            File file = new File(filename);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(file));

            try {
                LOGGER.info("Creating account data file: " + filename);
                // The count is what StreamUtils.copy reports. The input stream is not closed here;
                // the caller owns it.
                int written = StreamUtils.copy(accountDataStream, out);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Wrote " + written + " bytes to " + filename);
                }
            }

            finally {
                out.close();
            }
        }
    }

    /**
     * Failures are logged and never thrown. Building the name may create the directory even when
     * there is no file to delete.
     */
    public void cleanup() {
        try {
            String filename = getAccountDataFileName();
            File file = new File(filename);
            if (file.exists()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Deleting account data file: " + filename);
                }

                if (!file.delete()) {
                    LOGGER.warn("Unable to delete file: " + filename);
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Deleted account data file: " + filename);
                }
            }
        }
        catch (IOException e) {
            LOGGER.warn("AccountDataFile.cleanup", e);
        }
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable.
            throw new AssertionError();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Only copies that share the random id compare equal; owner and account ids are ignored.
        // Any other type goes to Object.equals, which is identity.
        if (obj instanceof AccountDataFile) {
            AccountDataFile other = (AccountDataFile) obj;
            return other._uid == _uid;
        }
        else {
            return super.equals(obj);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return _uid;
    }

    /**
     * Loads the account data file from disk into the local data.
     * 
     * @throws IOException if the file cannot be read
     */
    public void loadLocalData() throws IOException {
        // A missing file makes getBytes return null, which leaves localData null.
        localData = getBytes();
    }

    /**
     * Hands the buffer off once. The field is cleared, so a second call returns null until
     * loadLocalData runs again.
     */
    public byte[] getLocalData() {
        byte[] ret = localData;
        localData = null;
        return ret;
    }

    public String getAccountDataFileName() throws IOException {
        StringBuilder b = new StringBuilder();
        // The name depends on _uid, owner and account, appended in that order. Changing the inputs
        // or their order gives new names, and files written under the old names are no longer
        // found.
        HashBuilder hb = new HashBuilder(17, 37);

        hb.append(_uid);
        hb.append(_ownerUid);
        hb.append(_acctUid);

        b.append(getAccountDataFileDirectory(_acctUid));

        File d = new File(b.toString());
        // mkdirs returns false when the directory already exists, so this fails only if the
        // directory is still absent afterwards.
        boolean success = d.mkdirs();
        if (!success && !d.exists()) {
            LOGGER.error("getAccountDataFileName: unable to create directory " + b.toString());
            MMC.log("getAccountDataFileName: unable to create directory " + b.toString());
            throw new IOException("Unable to create cache dir: " + d.getAbsolutePath());
        }

        // The separator is File.separatorChar, so the file lands inside the account directory on
        // every platform.
        return b.append(File.separatorChar).append(hb.total).append(EXTENSION).toString();
    }

    public byte[] getBytes() throws IOException {
        String accountDataFileName = getAccountDataFileName();
        File accountDataFile = new File(accountDataFileName);
        if (accountDataFile.exists()) {
            BufferedInputStream accountDataStream = new BufferedInputStream(new FileInputStream(
                    accountDataFile));
            try {
                long length = accountDataFile.length();
                // A byte array cannot hold more than Integer.MAX_VALUE bytes.
                if (length > Integer.MAX_VALUE) {
                    // File is too large
                    throw new IOException("File too large to read (length=" + length + ")");
                }
                byte[] bytes = new byte[(int) length];

                // Read in the bytes
                int offset = 0;
                int numRead = 0;
                // read may return fewer bytes than asked for, so the loop repeats until the buffer
                // is full or read returns -1. For example, a 10-byte file read as 6 and then 4
                // bytes ends with offset 10. If the file shrinks after its length was taken,
                // offset stays short and the next check throws. An empty file returns a
                // zero-length array, not null.
                while (offset < bytes.length
                        && (numRead = accountDataStream.read(bytes, offset, bytes.length - offset)) >= 0) {
                    offset += numRead;
                }
                if (offset < bytes.length) {
                    throw new IOException("Could not completely read file "
                            + accountDataFile.getName());
                }
                return bytes;
            }
            finally {
                // Close the stream even if an exception occurs
                try {
                    accountDataStream.close();
                }
                catch (IOException e) {
                    LOGGER.warn("Error closing stream", e);
                }
            }
        }
        else {
            return null;
        }
    }
}
