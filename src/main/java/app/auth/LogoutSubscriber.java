/*
 * Prepares a logout request as the source of an AsdkOperation. It checks the context and DAT
 * token, builds the headers, signs them with the body through PopImpl, resolves the "API_LOGOUT"
 * endpoint, clears the session, and emits one GeneralRequest. Along the way it writes rasPrefs,
 * networkTime and a fresh sessionBuilder onto the TokenRequestManager, which other steps such as
 * PasswordAuthResponseMapper read. Any missing input throws an ASDKException instead of emitting.
 */
package app.auth;

import operations.BioRequestCallback;
import operations.AsdkOperation;
import kotlin.Pair;
import android.content.Context;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.ras.utils.Utility;
import com.velledex.cacheengine.R;

import java.util.HashMap;
import java.util.Map;

public final class LogoutSubscriber implements AsdkOperation.Source {
    public final TokenRequestManager logoutViewModel;
    public final Context context;
    public final String datToken;
    public final Map extras;

    public LogoutSubscriber(TokenRequestManager tokenRequestManager, Context context, String datToken, Map extras) {
        this.logoutViewModel = tokenRequestManager;
        this.context = context;
        this.datToken = datToken;
        this.extras = extras;
    }

    @Override
    public final void subscribe(BioRequestCallback emitter) throws ASDKException {
        // A null context skips everything and reaches the MISSING_APPLICATION_CONTEXT throw at the
        // end.
        if (this.context != null) {
            // Null and empty tokens are both rejected before any header or shared state is
            // touched.
            if (this.datToken == null || this.datToken.isEmpty()) {
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, this.context.getString(R.string.bad_dat_token));
            }
            AsdkLog.d("Ras Dat Token: [redacted]");
            this.logoutViewModel.rasPrefs = RasPrefs.getInstance();
            HashMap hashMap = new HashMap();
            hashMap.put("content-type", "application/json; charset=utf-8");
            hashMap.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
            hashMap.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(this.context));
            // The DAT token is the authorization header value as given, with nothing added.
            hashMap.put("authorization", this.datToken);
            RunTimeVariables.getInstance().setAcId((String) null);
            // This exact string is signed on the next line and then sent unchanged in the emitted
            // request, so it must not be altered between the two.
            String requestBody = this.logoutViewModel.buildRequestBody(this.extras, "", "", this.context, true);
            // The signature is computed from the headers gathered so far; x-authorization is added
            // only afterwards, so it is not among them.
            String signPostWithPop = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPostWithPop(hashMap, requestBody);
            // The header is stored before the check below, but a null or empty signature still
            // throws, so no request is emitted with it.
            hashMap.put("x-authorization", signPostWithPop);
            AsdkLog.d("Logout Pop Token: [redacted]");
            if (signPostWithPop == null || signPostWithPop.isEmpty()) {
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, this.context.getString(R.string.pop_token_error));
            }
            this.logoutViewModel.networkTime = NetworkTime.getInstance();
            EnvironmentSdkImpl environmentSdkImpl = EnvironmentSdkImpl.INSTANCE;
            String environmentConfig = environmentSdkImpl.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), "API_LOGOUT");
            // A not-me session only has its not-me fields reset; a regular user's whole session is
            // cleared through Utility.clearSession.
            if (RunTimeVariables.getInstance().isNotMeUser()) {
                RunTimeVariables.getInstance().setNotMeUser(false);
                RunTimeVariables.getInstance().setNotMeSessionId("");
                RunTimeVariables.getInstance().setNotMeSessionTtl("");
                RunTimeVariables.getInstance().setNotMeUserId("");
            } else {
                Utility.clearSession();
            }
            // A new builder for each logout, so entries from an earlier call are not carried over;
            // its start time comes from the networkTime set just above.
            this.logoutViewModel.sessionBuilder = new SessionAction.Builder();
            this.logoutViewModel.sessionBuilder.addExtraAction(new Pair("apiRoute", environmentConfig), new Pair("apiProvider", "ras")).addTimestamp("apiStartTime", this.logoutViewModel.networkTime.getSystemOrCachedTime());
            emitter.onNext(new GeneralRequest(environmentConfig, hashMap, requestBody));
            return;
        }
        ExceptionCode exceptionCode = ExceptionCode.MISSING_APPLICATION_CONTEXT;
        throw ExceptionHandler.getInstance().getCustomException(exceptionCode, exceptionCode.getErrorDescription());
    }
}
