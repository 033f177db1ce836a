package app.reporting;

import com.velledex.common.config.ReportConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import app.accounts.VpnManager;
import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * The reporter: keeps up to MAX_EVENTS events when the configuration asks for event reports
 * (ReportConfig.isReportEvents), the oldest dropped first, and notes the time of the last event in
 * the preferences.
 */
public class ReporterImpl implements Reporter {
    public static final int MAX_EVENTS = 500;

    private final ReportConfig config;
    private final PreferenceApi prefs;
    private final VpnManager listener;
    private final Deque<long[]> events = new ArrayDeque<>();

    public ReporterImpl(ReportConfig config, PreferenceApi prefs, VpnManager listener) {
        this.config = config;
        this.prefs = prefs;
        this.listener = listener;
    }

    @Override
    public synchronized void report(long time, int event) {
        if (config != null && !config.isReportEvents()) {
            return;
        }
        if (events.size() >= MAX_EVENTS) {
            events.removeFirst();
        }
        events.addLast(new long[]{time, event});
        prefs.setLongPref(PrefKey.SPS_LAST_EVENT_REPORTTIME, time);
    }

    @Override
    public synchronized List<long[]> drainEvents() {
        List<long[]> result = new ArrayList<>(events);
        events.clear();
        return result;
    }
}
