package platform;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import app.cache2.NetworkStateTracker;
import opc.EventLog;

/**
 * The event log on Android: each entry goes to the system log and into a ring of the last
 * MAX_ENTRIES entries, stamped with the time and the connection type current at that moment.
 */
public class AndroidEventLog implements EventLog {
    public static final int MAX_ENTRIES = 200;
    private static final String TAG = "EventLog";

    private final Context context;
    private final NetworkStateTracker connectionDetails;
    private final Deque<String> entries = new ArrayDeque<>();

    public AndroidEventLog(Context context, NetworkStateTracker connectionDetails) {
        this.context = context;
        this.connectionDetails = connectionDetails;
    }

    @Override
    public void log(String event, String detail) {
        String entry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " [" + connectionDetails.getConnectionType() + "] " + event + (detail == null ? "" : ": " + detail);
        Log.i(TAG, entry);
        synchronized (entries) {
            if (entries.size() >= MAX_ENTRIES) {
                entries.removeFirst();
            }
            entries.addLast(entry);
        }
    }

    @Override
    public List<String> getEntries() {
        synchronized (entries) {
            return new ArrayList<>(entries);
        }
    }
}
