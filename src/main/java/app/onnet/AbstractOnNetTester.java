/*
 * Runs on-net detection in the background and reports the outcome to a ReportStateListener.
 * scheduleCheck is the entry point, and shouldSkipTest gates it. A check is refused outside the
 * VPN process, when the same connection was already scheduled after the last recorded check, or
 * when a test is already running. Otherwise the connection and time are recorded and scheduleTest
 * queues runTest on TaskScheduler with a callback. I/O errors reschedule the test with increasing
 * attempt numbers until nextRetryDelay throws, and a fatal error or exhausted retries end as
 * off-net. onTestComplete pushes the result to the sink and releases the testing flag.
 */
package app.onnet;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.Constants;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.utilities.logging.MoboLogger;

import app.cache2.ConnectionMonitor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

import app.core.TaskScheduler;
import app.core.Preconditions2;
import app.core.PreferenceApi;

import app.cache3.ReportStateListener;

/**
 * Base test logic for on-net detection.
 */
public abstract class AbstractOnNetTester implements LocalServicesListener {

    /**
     * Each outcome leads to onComplete: onFatalError directly with false, and onError either after
     * retries or with false once retries run out.
     */
    public interface TestCallback {
        void onError(IOException error);
        void onComplete(boolean onNet);
        void onFatalError(RequestFailedException t);
    }
    
    public final static Logger LOG = MoboLogger.INSTANCE.getLogger(AbstractOnNetTester.class.getSimpleName());
    /**
     * Set by the compare-and-set in shouldSkipTest and cleared only in onTestComplete, so at most
     * one test runs at a time and the flag stays set across retries.
     */
    public final AtomicBoolean testing = new AtomicBoolean();    
    public final PreferenceApi prefs;
    public final ConnectionMonitor settings;
    public final ReportStateListener onNetSink;
    /**
     * Written in scheduleCheck and read in canSkipCheck and by subclasses, possibly from other
     * threads.
     */
    public volatile long lastConnectionTime;
    public volatile ConnectionType lastConnectionType;    
    
    public AbstractOnNetTester(final ConnectionMonitor settings, final PreferenceApi prefs, final ReportStateListener onNetSink) {
        this.settings = settings;
        this.prefs = prefs;
        this.onNetSink = onNetSink;        
    }

    public final boolean canSkipCheck(final ConnectionType conn, final boolean force, final Constants.VpnEvent trigger) {
        final long lastCheckTime = settings.getLastCheckedTime();
        // For example, with the same connection, force false, lastConnectionTime 5000 and
        // lastCheckTime 4000, the check is skipped.
        final boolean canSkip = !force && (lastConnectionType != null) && (conn == lastConnectionType) && (lastConnectionTime > lastCheckTime);
        LOG.debug("On-net: canSkipLocalServicesCheck: {} (force={} trigger={} lastConnChecked={} lastConnCheckedTime={} lastConnChangeTime={})", canSkip, force, trigger, lastConnectionType,
                lastConnectionTime, lastCheckTime);
        return canSkip;
    }
    
    public boolean shouldSkipTest(final ConnectionType conn, final boolean force, final Constants.VpnEvent trigger) {
        if (! Platform.isVpnProcess()) {
            LOG.debug("On-net: Skip app process");
            return true;
        }        
        if (canSkipCheck(conn, force, trigger)) {
            LOG.warn("On-net: not forcing evaluation and already performed for connection={}", lastConnectionType);
            return true;
        }
        // This claims the flag last, so the earlier skips never leave it set. Once claimed, the
        // test must end in onTestComplete to release it.
        if (!testing.compareAndSet(false, true)) {
            LOG.debug("On-net: already testing");
            return true;
        }
        return false;
    }     
    
    public void scheduleTest(final Constants.VpnEvent trigger, int retryCount, final long initialDelay) {
        final AbstractOnNetTester outerThis = this;
        final int attempt = retryCount;
        
        final TestCallback callback = new TestCallback() {

            @Override
            public void onComplete(final boolean onNet) {
                LOG.warn("On-net: test complete (on-net={})", onNet);
                outerThis.onTestComplete(onNet);
            }

            @Override
            public void onFatalError(final RequestFailedException t) {
                LOG.warn("On-net: fatal error {}", t.getMessage());
                // A fatal error ends the test as off-net, which still clears the testing flag.
                onComplete(false);
            }

            @Override
            public void onError(final IOException t) {
                LOG.warn("On-net: error {}", t.getMessage());
                try {
                    // check if we can schedule re-try
                    final long nextTryDelay = outerThis.nextRetryDelay(trigger, attempt, t);                    
                    // Each retry builds a fresh callback carrying attempt + 1, while the testing
                    // flag stays held.
                    scheduleTest(trigger, attempt + 1, nextTryDelay);
                    LOG.debug("On-net: retry in {}", nextTryDelay);
                } catch (NotFoundException exx) {
                    // no retries left
                    LOG.warn("On-net: done retrying");
                    this.onComplete(false);
                }
            }
        };

        final Runnable task = new Runnable() {

            @Override
            public void run() {
                runTest(trigger, callback);
            }

        };

        // Negative delays are clamped to 0.
        final long nonNegativeDelay = initialDelay <= 0 ? 0 : initialDelay;
        TaskScheduler.INSTANCE.scheduleDelayed(task, nonNegativeDelay);
    }
    
    public abstract void runTest(final Constants.VpnEvent trigger, final TestCallback callback);

    public long nextRetryDelay(final Constants.VpnEvent trigger, final int attempt, final IOException t) throws NotFoundException {
        // Attempts 0 to 4 each retry after 1000 ms, and attempt 5 throws. That allows 5 retries,
        // or 6 runs in total.
        if (attempt < 5) {
            return 1 * 1000;
        } else {
            throw new NotFoundException("No retries left");
        }
    }    
    
    public void onTestComplete(final boolean onNet) {
        onNetSink.setOnNet(onNet);
        // Checks that a test was in progress before releasing the flag, after the sink has already
        // been given the result.
        Preconditions2.checkState(testing.get());
        testing.set(false);        
    }

    @Override
    public boolean scheduleCheck(final ConnectionType conn, final boolean force, final Constants.VpnEvent trigger) {
        if (!shouldSkipTest(conn, force, trigger)) {
            // These are recorded before the test is queued so that later canSkipCheck calls see
            // this connection.
            lastConnectionType = conn;
            lastConnectionTime = System.currentTimeMillis();
            scheduleTest(trigger, 0, 0);
            return true;
        }
        return false;
    }    
    

}
