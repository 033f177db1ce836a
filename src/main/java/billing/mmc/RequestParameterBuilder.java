package billing.mmc;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.MissingPermissionException;

import java.util.LinkedHashMap;
import java.util.Map;

import app.cache3.DeviceInfo;
import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * The request parameters of the management console's licence calls: this agent and its owner, the
 * client, the agent version, the product brand and the billing methods the client supports; for
 * the product list also the device's phone number.
 */
public class RequestParameterBuilder {
    public static final String PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";

    public final String clientId;
    public final DeviceInfo deviceInfo;
    public final PreferenceApi config;

    public RequestParameterBuilder(String clientId, DeviceInfo deviceInfo, PreferenceApi config) {
        this.clientId = clientId;
        this.deviceInfo = deviceInfo;
        this.config = config;
    }

    public Map<String, Object> getBasicParameterMap(boolean enabled) {
        GlobalConfig global = MoboConfigInstance.get().getGlobal();
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(AgentRequestHeader.AGENT_GUID.getToken(), String.valueOf(config.getString(PrefKey.MMC_AGENT_GUID)));
        params.put(AgentRequestHeader.OWNER_GUID.getToken(), String.valueOf(config.getString(PrefKey.MMC_OWNER_GUID)));
        params.put(AgentRequestHeader.APPLICATION_NAME.getToken(), clientId);
        params.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(global.getManagementConsoleAgentVersion()));
        params.put(AgentRequestHeader.PRODUCT_BRAND.getToken(), global.getBrand());
        if (global.getSupportedBillingMethods() != null) {
            params.put(AgentRequestHeader.SUPPORTED_BILLING_METHODS.getToken(), String.join(",", global.getSupportedBillingMethods().values()));
        }
        params.put(AgentRequestHeader.IS_ENABLED.getToken(), String.valueOf(enabled));
        params.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
        return params;
    }

    /**
     * The basic parameters and the device's phone number. Without the phone number, and with
     * enforcePermission, the phone-state permission is missing and the request is not made.
     */
    public Map<String, Object> getParameterMap(boolean enabled, boolean enforcePermission) throws MissingPermissionException {
        Map<String, Object> params = getBasicParameterMap(enabled);
        String msisdn = deviceInfo == null ? null : deviceInfo.getPhoneNumber(true);
        if (msisdn != null) {
            params.put(AgentRequestHeader.MSISDN.getToken(), msisdn);
        } else if (enforcePermission) {
            throw new MissingPermissionException("phone number not available", PHONE_STATE_PERMISSION);
        }
        return params;
    }
}
