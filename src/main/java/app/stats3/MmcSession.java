/*
 * Contract for a management console session: callers configure and control it through preferences,
 * DNS options and timing, read its statistics map and scheduler, and report failures using the
 * ErrorType categories.
 */
package app.stats3;

import com.velledex.web.net.InetHelper;

import java.util.Map;

import app.core.PreferenceApi;
import app.stats4.Scheduler;

public interface MmcSession
{

    enum ErrorType
    {
        TRUNCATED,
        FORMAT_ERROR,
        SERVER_ERROR,
        NOT_IMPLEMENTED,
        UNKNOWN_ERROR
    }

    void applyConfig(PreferenceApi prefSealed, long dateTime);

    void configureDns(long seed, boolean dnsSpecified, boolean forceIpResolution, InetHelper.DnsProtocol dnsProtocol, boolean dnsFallback);

    void setPaused(long pauseTimeMillis, boolean immediateSave);

    void setEnabled(boolean enabled);

    void setInterval(long interval);

    Map getStats();

    Scheduler getScheduler();

    void reportError(ErrorType errorType);

    void stop();
}
