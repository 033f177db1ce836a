package app.problemreport;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.FenraNixDetectionConfig;

import java.net.InetSocketAddress;

import app.headers.HttpResponse;

/**
 * Handles the events of one proxied request (its app, its response, its errors) to detect traffic
 * the network blocks (fenranix.FenraNixDetector).
 */
public interface FenraNixListener {
    void onResponse(HttpResponse response);

    void onException(Exception ex);

    void onAppIdentified(int uid, String packageName, String appName, String domain);

    boolean shouldInspect();

    void onConnectFailed(ConnectionType connectionType, InetSocketAddress socketAddress, Exception ex);

    void onError(Exception ex);

    void setActive(boolean active);

    void initialize(FenraNixDetectionConfig config);
}
