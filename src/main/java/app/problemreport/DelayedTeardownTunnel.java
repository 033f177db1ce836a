/*
 * Decides whether a tunnel teardown runs at once or is postponed on a background thread, and
 * passes tunnel establishment straight to tunnelEstablisher. teardown runs the request through
 * fallbackTeardown immediately when the request is immediate or teardownCondition returns false.
 * Otherwise it starts a single delay thread that re-reads the condition after each reevaluate wait
 * and gives up waiting once the condition turns false or the maximum wait has passed.
 * cancelDelayedTeardown interrupts that thread. Whether the interrupted thread still runs its own
 * teardown depends on the kicked flag. teardownThread and kickedThreads are shared between callers
 * and the delay thread and are only touched while holding lock.
 */
package app.problemreport;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Platform;

import app.core.BooleanFlag;
import app.core.Preconditions2;
import app.core.ValueGetter;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public abstract class DelayedTeardownTunnel extends TunnelControl {

    public final TeardownHandler fallbackTeardown;
    public final Logger logger;

    public final ValueGetter teardownCondition;

    /**
     * The pending delay thread, or null when none is pending; every read and write happens inside
     * synchronized(lock), including the delay thread clearing itself.
     */
    public Thread teardownThread;

    /**
     * Monitor for teardownThread and kickedThreads; the caller and the delay thread both take it,
     * so check-then-set on teardownThread cannot interleave.
     */
    public final Object lock = new Object();
    /** The interrupted delay threads whose teardown the caller has taken over; guarded by lock. */
    public final Set<Thread> kickedThreads = new HashSet<>();
    public final TunnelEstablisher tunnelEstablisher;

    /**
     * @param teardownCondition when false, the timer concept is abandoned and we teardown NOW
     * @param logger
     */
    public DelayedTeardownTunnel(final Logger logger, final TunnelEstablisher tunnelEstablisher,
                                 final TeardownHandler fallbackTeardown,
                                 final ValueGetter teardownCondition) {

        this.logger = logger;

        this.tunnelEstablisher = tunnelEstablisher;
        this.fallbackTeardown = fallbackTeardown;
        this.teardownCondition = teardownCondition;
    }

    public void establishTunnel(final TunnelEstablisher.TunnelEstablishRequest tunnelEstablishRequest) {

        logger.warn("Establishing tunnel");

        tunnelEstablisher.establish(tunnelEstablishRequest);
    }



    /**
     * Returns true only if a delay thread was pending, and always leaves teardownThread null. With
     * kicked=true the thread is marked before the interrupt, so after waking it skips
     * fallbackTeardown and the caller must do the teardown. With kicked=false it runs its own
     * teardown at once. If the interrupt lands outside Thread.sleep, the interrupt flag stays set
     * and the next sleep throws immediately.
     */
    public final boolean cancelDelayedTeardown(boolean kicked) {

        boolean cancelled = false;

        synchronized (lock) {

            if (teardownThread != null) {
                cancelled = true;
                if (kicked) {
                    kickedThreads.add(teardownThread);
                }
                teardownThread.interrupt();
            }

            logger.debug("Delayed, clearing {}", teardownThread);
            teardownThread = null;

        }

        // Logged only for a non-kicked cancel, the case where the woken thread performs the
        // teardown itself.
        if (cancelled && !kicked) {
            logger.warn("Kicked delayed teardown");
        }

        return cancelled;

    }

    public void teardown(final TeardownHandler.TeardownRequest request) {


        // Teardown requests are rejected outright when running as a packet tunnel.
        Preconditions2.checkState(!Platform.isPacketTunnel());

        if (request.isImmediate() || ! (Boolean)teardownCondition.func(null)) {
            // The pending thread's own earlier request is dropped, and only this request reaches
            // fallbackTeardown.
            cancelDelayedTeardown(true);
            fallbackTeardown.handleTeardown(request);
        }

        else {

            // Read once, before the thread starts; the thread uses this same config object for
            // both the reevaluate interval and the maximum wait.
            final GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal().getVpn();

            synchronized (lock) {

                // Only one delay thread exists at a time; a second delayed request while one is
                // pending is not queued, and the pending thread later tears down with the first
                // request.
                if (teardownThread == null) {

                    logger.warn("Teardown delayed, enqueuing");
                    teardownThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                final long startTime = System.currentTimeMillis();
                                while (true) {
                                    // Sleeps before the first check. Example: a 1000 ms interval
                                    // with a 5000 ms maximum checks at about 1 s, 2 s and so on.
                                    // Around 6 s the elapsed time exceeds 5000 and the loop
                                    // breaks. A condition that stays true therefore delays
                                    // teardown by up to the maximum plus one interval.
                                    Thread.sleep(vpnConfig.getBondingPauseReevaluateWaitMS());

                                    final Boolean defer = (Boolean) teardownCondition.func(null);
                                    final boolean shouldDefer = defer;
                                    final long timeSpentDelaying = System.currentTimeMillis() - startTime;

                                    if (shouldDefer && timeSpentDelaying <= vpnConfig.getBondingPauseMaxWaitMS()) {
                                        logger.info("Delaying teardown: defer={} delayed={}", defer, timeSpentDelaying);
                                    } else {
                                        break;
                                    }
                                }

                                // Normal expiry and the interrupt path both fall through to the
                                // kicked check below.
                                logger.warn("Delayed teardown, trying again");

                            } catch (InterruptedException e) {
                                logger.warn("Delayed teardown interrupted, running now");
                            }

                            // Read under lock because cancelDelayedTeardown marks this thread kicked
                            // under lock before interrupting it.
                            final boolean wasKicked;
                            synchronized (lock) {
                                wasKicked = kickedThreads.contains(Thread.currentThread());
                            }
                            if (!wasKicked) {
                                fallbackTeardown.handleTeardown(request);
                            }

                            // Cleared under lock and only while it still names this thread, so
                            // a newer thread enqueued meanwhile stays cancellable.
                            synchronized (lock) {
                                // Dropped here so the set holds no finished threads; this also
                                // runs when the thread was not kicked.
                                kickedThreads.remove(Thread.currentThread());
                                if (teardownThread == Thread.currentThread()) {
                                    teardownThread = null; //We are done with 'this'
                                }
                            }

                        }

                    });

                    logger.debug("Delayed, enqueued {}", teardownThread);

                    teardownThread.start();

                } else {
                    logger.debug("Delayed, already enqueued {}", teardownThread);
                }
            }
        }


    }



    @Override
    public void handleEvent(BooleanFlag arg) {

    }

    static public abstract interface TunnelEstablisher {

        static public abstract class TunnelEstablishRequest {

        }

        public void establish(final TunnelEstablishRequest request);

    }

    static public abstract interface TeardownHandler {

        /**
         * Carries only the immediate flag, fixed at construction; an immediate request bypasses
         * both teardownCondition and the delay thread.
         */
        static public abstract class TeardownRequest {
            public final boolean immediate;

            public TeardownRequest(boolean immediate) {
                this.immediate = immediate;
            }

            public boolean isImmediate() {
                return immediate;
            }
        }

        public void handleTeardown(final TeardownRequest request);

    }
}
