package setupwizard;

import com.velledex.common.BaseStatusApi;

/**
 * The status of the Bond feature (Wi-Fi and cellular used together).
 */
public interface BondStatusSource extends BaseStatusApi {
}
