/*
 * Abstract base that calls its parent constructor with ten nulls and holds a logger, a fixed
 * timeout and a static enabled flag.
 */
package app.dns;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public abstract class TimedHandlerBase extends AsdkAgentKtImpl
{
    private static final Logger logger = MoboLogger.INSTANCE.getLogger(TimedHandlerBase.class.getSimpleName());

    /**
     * Evaluates to 5000 ms, the larger of the two values.
     */
    private static final long timeout = Math.max(
            4000L,
            5000L);

    static boolean enabled = false;

    protected TimedHandlerBase()
    {
        super(
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }
}
