package setupwizard;

import com.velledex.common.BaseStatusApi;

/**
 * The status of the Encrypt feature (secure Wi-Fi through the data compression proxy).
 */
public interface EncryptStatusSource extends BaseStatusApi {

    /** Whether the data compression proxy was reachable in its last test; null before the first test. */
    Boolean isDcpAccessible();
}
