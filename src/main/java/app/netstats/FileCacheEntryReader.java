/*
 * Builds a FileCacheEntry from the lookup_key, file_size and file_timestamp columns of a
 * RowCursor's current row.
 */
package app.netstats;

import database.RowCursor;
import app.filecache.FileCacheEntry;

public class FileCacheEntryReader
{
    public final RowCursor cursor;

    public FileCacheEntryReader(final RowCursor rc)
    {
        this.cursor = rc;
    }

    /**
     * Leaves the cursor where it is; the caller advances it between calls.
     */
    public FileCacheEntry read()
    {
        final FileCacheEntry entry = new FileCacheEntry(
            cursor.getString("lookup_key"),
            cursor.getLong("file_size"),
            cursor.getLong("file_timestamp"));

        return entry;
    }

}
