/*
 * Turns the current row of a RowCursor into a new AccountFileCacheUsageRow by reading five named
 * columns.
 */
package app.netstats;

import database.RowCursor;

public class AccountFileCacheUsageRowReader
{
    public final RowCursor cursor;

    public AccountFileCacheUsageRowReader(final RowCursor rc)
    {
        this.cursor = rc;
    }

    /**
     * Never moves the cursor, so the caller positions it before each call; every call returns a
     * fresh row object.
     */
    public AccountFileCacheUsageRow read()
    {
        final AccountFileCacheUsageRow result = new AccountFileCacheUsageRow();

        result.setRowId(cursor.getLong("id"));
        result.setAcctUid(cursor.getLong("acct_uid"));
        result.setLookupKey(cursor.getString("lookup_key"));
        result.setFileSize(cursor.getLong("file_size"));
        result.setFileTimestamp(cursor.getLong("file_timestamp"));

        return result;
    }
}
