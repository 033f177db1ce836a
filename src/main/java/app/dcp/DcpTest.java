package app.dcp;

/**
 * A writer of the proxy test listener (ProxyListener.registerWriter): told of each run of the data
 * compression proxy accessibility test.
 */
public interface DcpTest {

    /**
     * A run of the test starts.
     *
     * @param clearState whether what is known of the proxy is cleared until the test reports
     * @param async      whether the test runs on the scheduler
     */
    void start(boolean clearState, boolean async);
}
