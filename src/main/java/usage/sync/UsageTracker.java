package usage.sync;

import org.apache.commons.lang3.StringUtils;

import app.identity.BlacklistStore;

import java.sql.SQLException;

/**
 * Keeps file progress in the BlacklistStore and not in fields, so it survives across instances;
 * only eventCount and the chars not yet persisted live in memory.
 */
public class UsageTracker {

    public final BlacklistStore database;
    public int eventCount = 0;
    /** Chars advanced since the offset was last persisted. */
    public long pendingChars = 0;

    public UsageTracker(BlacklistStore database) {
        this.database = database;
    }

    public void reset() throws SQLException {
        this.database.removeByKey("");
        this.database.prune(0L);
        pendingChars = 0;
    }

    public void finish() throws SQLException {
        this.flushKey();
        this.reset();
    }

    public long getOffset() {
        return this.database.count();
    }

    public String getFileName() {
        return this.database.getVersion();
    }

    public final String computeFileKey() {
        String trimmedName = StringUtils.trim(this.getFileName());
        // Yields the first 8 chars of the trimmed name, or null when it is shorter than 8.
        return trimmedName != null && trimmedName.length() >= 8 ? trimmedName.substring(0, 8) : null;
    }

    public boolean isSameFile(String oldFileName) {
        return this.getFileName().equals(oldFileName);
    }

    public void setFileName(String fileName) throws SQLException {
        this.database.removeByKey(fileName);
    }

    public final void flushKey() throws SQLException {
        String fileKey = this.computeFileKey();
        if (fileKey != null && !fileKey.isEmpty()) {
            this.database.removeByHost(fileKey);
        }
    }

    // The offset is only persisted on every 100th call
    public void advance(long fileSize) throws SQLException {
        int previousCount = eventCount;
        eventCount = previousCount + 1;
        pendingChars += fileSize;
        if (previousCount % 100 == 0) {
            this.database.prune(pendingChars + this.getOffset());
            pendingChars = 0;
        }

    }
}
