/*
 * Imports change lines from a UTF-8 text file into a BlacklistStore, resuming where an earlier
 * read of the same file stopped. Each line is parsed into an add or subtract action and applied at
 * once, and the tracker advances by the line's length so progress can be resumed. Once the whole
 * file is read, the tracker is finished and the file deleted. Failures are logged rather than
 * thrown.
 */
package usage.sync;

import com.velledex.utilities.logging.MoboLogger;

import app.core.TextUtils2;
import app.identity.BlacklistStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.SQLException;

import org.slf4j.Logger;

public class UsageFileImporter {

    public final UsageTracker tracker;
    public final BlacklistStore database;

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(UsageFileImporter.class.getName());

    public UsageFileImporter(UsageTracker tracker, BlacklistStore database) {
        this.tracker = tracker;
        this.database = database;
    }

    public void importFile(File file) {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), TextUtils2.UTF8)) {
            // Resume from the stored offset when the same file is read again
            if (tracker.isSameFile(file.toString()) && tracker.getOffset() > 0) {
                try {
                    // Reader.skip counts chars, not bytes, and may skip fewer than asked, for
                    // example when the file is shorter than the stored offset; this is only logged
                    // and reading goes on from wherever the reader stopped.
                    if (reader.skip(tracker.getOffset()) != tracker.getOffset()) {
                        logger.debug("Skipped fewer bytes than requested");
                    }
                } catch (IOException e) {
                    // A failed seek clears stored progress, and the file is then read from the
                    // reader's current position.
                    tracker.reset();
                    logger.warn("Error seeking in file " + file, e);
                }
            }

            // Runs only after the resume check above, so that check sees tracker state from before
            // this import.
            tracker.setFileName(file.toString());

            try (BufferedReader bufferedReader = new BufferedReader(reader)) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines that do not parse give null and are skipped, yet they still advance
                    // the offset below.
                    LineAction action = LineAction.parse(database, line);
                    if (action != null) {
                        action.apply();
                    }
                    // Each line adds its char length plus one for the newline; for example a
                    // 10-char line advances by 11.
                    tracker.advance(line.length() + 1);
                }
                // Reached only when every line was read and applied; an exception above skips
                // finish and deletion, leaving the file and whatever offset the tracker stored for
                // the next run.
                tracker.finish();
                if (!file.delete()) {
                    logger.debug("Failed to delete: {}", file);
                }
            } catch (IOException e) {
                logger.warn("Error reading file " + file, e);
            } catch (SQLException e) {
                logger.warn("Error updating database", e);
            }
        } catch (IOException e) {
            logger.warn("Unable to open file " + file);
        } catch (SQLException e) {
            // Catches SQLException thrown outside the inner block, such as from reset in the seek
            // handler or from setFileName.
            logger.warn("Error accessing database", e);
        }
    }

    public static abstract class LineAction {
        public final BlacklistStore database;
        public final ManagedAccountBase.Entry entry;

        public LineAction(BlacklistStore database, ManagedAccountBase.Entry entry) {
            this.database = database;
            this.entry = entry;
        }

        public static LineAction parse(BlacklistStore database, String line) {
            ManagedAccountBase.Entry entry = ManagedAccountBase.parseEntry(line);
            if (entry != null) {
                // Any type other than TYPE_ADD, not only a subtracting one, becomes a
                // SubtractAction.
                if (ManagedAccountBase.EntryType.TYPE_ADD == entry.getType()) {
                    return new AddAction(database, entry);
                } else {
                    return new SubtractAction(database, entry);
                }
            } else {
                return null;
            }
        }

        public abstract void apply() throws SQLException;
    }

    public static class AddAction extends LineAction {
        public AddAction(BlacklistStore database, ManagedAccountBase.Entry entry) {
            super(database, entry);
        }

        @Override
        public void apply() throws SQLException {
            database.add(this.entry.getKey(), this.entry.getValue());
        }
    }

    public static class SubtractAction extends LineAction {
        public SubtractAction(BlacklistStore database, ManagedAccountBase.Entry entry) {
            super(database, entry);
        }

        @Override
        public void apply() {
            database.update(this.entry.getKey(), this.entry.getValue());
        }
    }
}
