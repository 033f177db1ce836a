/*
 * Builds the signed auth-init request for the bas flow and emits it as a single GeneralRequest. It
 * first makes sure the agent's shared NokNok client exists, then asks it for an AUTH operation
 * message. That message goes into a JSON body with user, device, language and biometry details.
 * The same body string is signed into x-authorization, so the body sent and the body signed are
 * identical.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import com.noknok.android.client.appsdk.AppSDK2;
import com.valsaro.bassdk.noknok.NokNok;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.BasUtils;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.model.UserInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import operations.BioRequestCallback;
import operations.AsdkOperation;

public final class BasAuthInitRequestSource implements AsdkOperation.Source {

    public final BasAgentImpl authFlowContext;
    public final UserInfo userInfo;
    public final String uuid;
    public final String authorization;

    public BasAuthInitRequestSource(BasAgentImpl authFlowContext, UserInfo userInfo, String uuid, String authorization) {
        this.authFlowContext = authFlowContext;
        this.userInfo = userInfo;
        this.uuid = uuid;
        this.authorization = authorization;
    }

    @Override
    public void subscribe(final BioRequestCallback callback) throws ASDKException, JSONException {
        // The NokNok client is created lazily and kept on the shared context, so later request
        // sources reuse the same initialised client. It is made under the agent's lock, as the
        // agent makes it for the registration a push approval starts beside this request, so
        // neither uses a client whose initialisation has not finished.
        synchronized (authFlowContext) {
            if (authFlowContext.nokNok == null) {
                authFlowContext.nokNok = new NokNok(authFlowContext.activity);
                authFlowContext.nokNok.initClient();
            }
        }
        // The client's reply for the AUTH operation becomes the body's message field and is also
        // logged.
        final String registration = authFlowContext.nokNok.initOperation(AppSDK2.Operation.AUTH);
        BasAgentImpl.logClientMessage("client INIT_AUTH", registration);
        final BasAgentImpl authFlowContext = this.authFlowContext;
        final UserInfo userInfo = this.userInfo;
        final String uuid = this.uuid;
        final String authToken = this.authorization;
        final JSONObject jSONObject = new JSONObject();
        jSONObject.put("message", registration);
        jSONObject.put("lang", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
        jSONObject.put("trans_id", userInfo.getTransId());
        jSONObject.put("iam", BasAgentImpl.getIam());
        jSONObject.put("user_id", userInfo.getUserId());
        jSONObject.put("uuid", uuid);
        jSONObject.put("platform", BasAgentImpl.platform);
        // Device details built from the agent's context go under the DEVICE key.
        jSONObject.put("DEVICE", DeviceUtils.buildDeviceJson(authFlowContext.context));
        jSONObject.put("biometryType", BasUtils.getBioMetricType());
        // Stored as the string "true" or "false", not as a JSON boolean.
        jSONObject.put("isPushNotificationsEnabled", String.valueOf(DeviceUtils.isPushNotificationEnabled(authFlowContext.context)));
        // JSONObject writes each slash as "\/", and replacing restores plain slashes; for example
        // "a\/b" becomes "a/b". This exact string is both signed and sent.
        final String replace = jSONObject.toString().replace("\\/", "/");
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("content-type", "application/json; charset=utf-8");
        hashMap.put("authorization", authToken);
        hashMap.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
        hashMap.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(authFlowContext.context));
        // Added last because the signature is computed from the headers put so far and the final
        // body; a header put after this line is absent from the map the signer saw.
        hashMap.put("x-authorization", BasAgentImpl.signRequest(hashMap, replace));
        AsdkLog.v("buildBasAuthInitRequest start...");
        // Logs the body pretty-printed with an indent of four; the request itself uses the compact
        // string.
        AsdkLog.logV("body:", jSONObject.toString(4));
        // Only the header names are logged; the values carry credentials.
        AsdkLog.v("headers: " + hashMap.keySet());
        AsdkLog.v("endpoint: " + authFlowContext.getEndpoint("API_AUTH_INIT"));
        AsdkLog.v("buildBasAuthInitRequest end...");
        // Emits exactly one request, then completes.
        callback.onNext(new GeneralRequest(authFlowContext.getEndpoint("API_AUTH_INIT"), hashMap, replace));
        callback.onComplete();
    }
}
