/*
 * Configured proxy named "DCP" whose getAuthToken returns a fixed token string, set once in the
 * constructor, instead of throwing as the ProxyHostManager default does.
 */
package app.dns2;

import com.velledex.common.config.ConfigUpdateNotifierAPI;

import app.core.IpCaptureRuleRegistry;
import app.core.PreferenceApi;
public class DcpProxy extends ConfiguredProxy {
    public final String authToken;

    public DcpProxy(ConfigUpdateNotifierAPI configNotifier,
                    IpCaptureRuleRegistry listeners,
                    PreferenceApi configStore) {
        super("DCP", configNotifier, listeners, configStore);
        authToken = "MoboProxy YOUR_DCP_AUTH_TOKEN";
    }

    @Override
    public String getAuthToken() {
        return authToken;
    }
}
