package app.cache;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import org.slf4j.Logger;

import app.files.io.DirectoryReaderFactory;
import ne.Log2;
import ne.LogFactory;

/**
 * Pending write account data file.
 */
public class AccountDataFile implements Serializable, Cloneable {

	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AccountDataFile.class.getName());
	public static final Log2 errorReporter = LogFactory.getLog(AccountDataFile.class);

	public final int uniqueId;
	public int profileId, accountIndex;

	public AccountDataFile(int profileId, int accountIndex) {
		// The id is the hash of a random UUID, so two instances can share it; equals and hashCode
		// rely on it alone.
		this.uniqueId = UUID.randomUUID().hashCode();
		this.profileId = profileId;
		this.accountIndex = accountIndex;
	}

    /**
     * Derive the path for the given account's pending-write directory.
     */
    public static String pendingWritePath(int accountIndex) {
        return CacheDirectory.accountDirPath(accountIndex) + "pending_write";
    }

	/**
	 * Purge all files in the account's pending-write area.
	 * @param accountIndex the account to act upon.
	 * @param sync perform the purge operation immediately, or not.
	 * @param directories the directory reader factory to use.
	 * @return the purge result; -1 when the purge runs in the background.
	 */
	public static int purgePendingWrite(int accountIndex, boolean sync, DirectoryReaderFactory directories) throws IllegalAccessException {
		return CacheDirectory.purgeDir(new File(pendingWritePath(accountIndex)), accountIndex, sync, directories);
	}

    /**
     * Failures are only logged; a missing file is a no-op and a failed delete still logs the
     * "Deleted" debug line.
     */
    public void cleanup() {
        try {
			String options = getAccountDataFileName();
			File file = new File(options);
	        if (file.exists()) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Deleting account data file: " + options);
				}
	        	if (!file.delete()) {
					LOG.warn("Unable to delete file: " + options);
	        	}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Deleted account data file: " + options);
				}
			}
	    } catch (IOException e) {
			LOG.warn("AccountDataFile.cleanup", e);
	    }
    }

    /**
	 * @return a copy of this object.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// should never happen
			throw new AssertionError();
		}
	}
	
	/**
     * Get the full query directory path/filename.
     */
    public String getAccountDataFileName() throws IOException {
		// The file name is a hash of uniqueId, profileId and accountIndex, so the same three
		// values always map to the same file.
		StringBuilder sb = new StringBuilder();

		org.apache.commons.lang3.builder.HashCodeBuilder hcb = new org.apache.commons.lang3.builder.HashCodeBuilder(17, 37);
		hcb.append(this.uniqueId).append(this.profileId).append(this.accountIndex);
        sb.append(pendingWritePath(accountIndex));
		File pendingWriteDir = new File(sb.toString());

		// Create the directory if it doesn't exist...
		// (allow for race condition with check before creating!)
		if(!pendingWriteDir.mkdirs() && !pendingWriteDir.exists()) {
			LOG.error("getAccountDataFileName: unable to create directory " + sb.toString());
			errorReporter.report("getAccountDataFileName: unable to create directory " + sb.toString());
			throw new IOException("Unable to create cache dir: " + pendingWriteDir.getAbsolutePath());
		}

		// The file lands inside the pending-write directory, which purgePendingWrite empties.
		sb.append(File.separatorChar).append(hcb.toHashCode()).append(".AccountData");

        return sb.toString();
    }

	/**
	 * Determines whether two AccountDataFile objects represent the same disk file.
	 */
	@Override
	public boolean equals(Object obj) {
		// Falls back to identity equality when ids differ or obj is another type.
		if(obj instanceof AccountDataFile && ((AccountDataFile) obj).uniqueId == this.uniqueId) {
			return true;
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * Get the hashcode of this object, based on its unique identifier
	 */
	@Override
	public int hashCode() {
		return this.uniqueId;
	}

}
