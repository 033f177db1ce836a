package setupwizard;

import com.velledex.common.BaseStatusApi;

/**
 * The status of the Optimize feature (data compression and caching) as the status screens and the
 * protection monitor read it.
 */
public interface UiStatusSource extends BaseStatusApi {
}
