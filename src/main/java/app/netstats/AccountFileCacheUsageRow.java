/*
 * Mutable row for one account's file-cache usage entry: row id, account uid, lookup key, file size
 * and file timestamp, all stored exactly as set.
 */
package app.netstats;

public class AccountFileCacheUsageRow {
	
    /**
     * lookupKey is the only field with a getter; the other four are read through the public
     * fields.
     */
    public String getLookupKey() {
        return lookupKey;
    }

    public void setAcctUid(long acctUid) {
        this.acctUid = acctUid;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileTimestamp(long fileTimestamp) {
        this.fileTimestamp = fileTimestamp;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    @Override
    public String toString() {
        // Joins all five fields into one line; a null lookupKey prints as null.
        return "AccountFileCacheUsageRow: " + "id=" + rowId + " acctUid=" + acctUid + " lookupKey=" + lookupKey +  " fileSize=" + fileSize + " fileTimestamp=" + fileTimestamp;
       
    }

    public long rowId;
    public long acctUid;
    public String lookupKey;
    public long fileSize;
    public long fileTimestamp;


}
