package startup;

import android.os.Handler;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.cache3.ServerQuotaManager;

/**
 * Writes the usage counted in memory (the server quota left) to the database every
 * FLUSH_INTERVAL_MS on the engine's service handler, from startOn until stop.
 */
@Singleton
public class PeriodicUsageFlush {
    public static final long FLUSH_INTERVAL_MS = 60_000L;
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(PeriodicUsageFlush.class.getSimpleName());

    private final ServerQuotaManager serverQuotaManager;
    private Handler handler;

    private final Runnable flush = new Runnable() {
        @Override
        public void run() {
            flushNow();
            Handler h = handler;
            if (h != null) {
                h.postDelayed(this, FLUSH_INTERVAL_MS);
            }
        }
    };

    @Inject
    public PeriodicUsageFlush(ServerQuotaManager serverQuotaManager) {
        this.serverQuotaManager = serverQuotaManager;
    }

    public synchronized void startOn(Handler handler) {
        stop();
        this.handler = handler;
        handler.postDelayed(flush, FLUSH_INTERVAL_MS);
    }

    public synchronized void stop() {
        if (handler != null) {
            handler.removeCallbacks(flush);
            handler = null;
        }
    }

    public void flushNow() {
        try {
            serverQuotaManager.flush();
        } catch (SQLException e) {
            LOG.warn("usage flush failed", e);
        }
    }
}
