package app.stats3;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

import app.core.Preconditions2;
import datasource.WifiDeadZoneDataSource;

public abstract class DeadZoneUpdater {

    /**
     * Opens deadZoneDataSource, marks the rows posted at the given date, and always closes
     * it if the open succeeded. An SQLException is logged and the method then returns 0.
     * deadZoneRows must not be null because its size is logged first.
     */
    public static int updateDeadZoneResults(final List deadZoneRows, final long postDateTimeMillis, final WifiDeadZoneDataSource deadZoneDataSource, final Logger logger)
    {
        int rowsAffected = 0;

        Preconditions2.checkArgument(deadZoneDataSource != null);
        Preconditions2.checkArgument(logger != null);

        logger.debug("updateDeadZoneResults deadZoneRows={}", deadZoneRows.size());

        // This flag ensures close is called only after open has returned, so a failed open is
        // never followed by close.
        boolean opened = false;
        try
        {
            deadZoneDataSource.open();
            opened = true;
            rowsAffected = deadZoneDataSource.updatePostToMmcDates(deadZoneRows, postDateTimeMillis);
        }
        catch (SQLException e)
        {
            logger.error("Updating Post to MMC date for DeadZoneDataSource", e);
        }
        finally
        {
            if (opened)
            {
                deadZoneDataSource.close();
            }
        }
        return rowsAffected;
    }
}
