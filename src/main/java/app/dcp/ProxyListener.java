/*
 * Receives the proxy test's lifecycle, progress, host, request, config and redirect-state events
 * and its result. It also holds a Boolean state and takes the DcpTest writer that DcpTestTask
 * registers.
 */
package app.dcp;

import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.SimpleCallbackAPI;

import app.cache3.ManagedAccount;
import app.core.ConnectionInfo;
import app.core.ValueGetter;

public interface ProxyListener {
    void onStart();

    void onConnect(final ValueGetter init);

    void onProgress(final long accepted);

    void onPause();

    void onHost(String hostname);

    void onResult(final boolean resolved, final SimpleCallbackAPI timeout);

    void onRequest(final ConnectionInfo info);

    void onConfig(final ManagedAccount config);

    void onRedirectState(final NetworkTrafficRedirectingState state);

    void onReset();

    boolean isRunning();

    /**
     * Boxed so it can be null; DcpAccessibilityTest clears it with setState(null).
     */
    Boolean getState();

    void setState(Boolean initialized);

    void registerWriter(final DcpTest tester);
}
