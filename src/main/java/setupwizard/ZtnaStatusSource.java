package setupwizard;

import com.velledex.common.BaseStatusApi;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.utilities.exceptions.NotFoundException;

/**
 * The status of the ZTNA feature: the outside-protocol tunnel, its session and whether the
 * traffic is captured.
 */
public interface ZtnaStatusSource extends BaseStatusApi {

    /** Whether ZTNA is on and its tunnel is up. */
    boolean isZtnaActive();

    boolean isCapturing();

    /** The last connection failed on the server's CA certificate (certificate pinning). */
    boolean isCaCertFailure();

    boolean isOutsideProtocolConnected();

    OutsideProtocolConfig.OutsideProtocol getOutsideProtocol();

    /** The address the tunnel gave this client. */
    String getClientIp() throws NotFoundException;

    long getCurrentSessionBytes();

    /** Milliseconds since the current session started; 0 without one. */
    long getCurrentSessionDuration();

    String getOutsideConnectionHost();

    /** Start and end (wall clock, ms) of the current session. */
    long getStartTime();

    long getEndTime();

    /** Reads the state again and tells the listeners when it changed. */
    void refresh();
}
