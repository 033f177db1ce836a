/*
 * Validates the OAuth parameters and the DAT token, then builds the profile request and emits it
 * as one GeneralRequest. The profile helper turns the parameters into the body string. That string
 * is signed together with the headers into x-authorization, so the body sent is the body signed.
 * Before the request is built, the login id read from preferences is recorded on the first_name
 * report parameters.
 */
package app.auth;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.ras.profile.ProfileTaskHelper;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.remmodule.GenerateRemReport;

import java.util.HashMap;
import java.util.Map;

import operations.BioRequestCallback;
import operations.AsdkOperation;

public final class ProfileRequestSource implements AsdkOperation.Source {

    public final ProfileTaskHelper profileHelper;
    public final Map params;
    public final String token;

    public ProfileRequestSource(ProfileTaskHelper profileHelper, Map params, String token) {
        this.profileHelper = profileHelper;
        this.params = params;
        this.token = token;
    }



    @Override
    public void subscribe(BioRequestCallback bioRequestCallback) throws ASDKException {
        try {
            // Parameters are checked before the token, so an empty map fails with MISSING_INPUT
            // even when the token is also missing.
            if (params == null || params.size() == 0) {
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, "OauthParams is null or size is zero");
            }
            if (token == null || token.isEmpty()) {
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, "DatToken is null or empty");
            }
            // Reads the stored user id with a null default, so the report gets null when none was
            // saved.
            GenerateRemReport.getPrimaryAppParams("first_name").setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("content-type", "application/json; charset=utf-8");
            hashMap.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
            hashMap.put("authorization", token);
            hashMap.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(profileHelper.context));
            String paramsAsString = profileHelper.getParamsAsString(params);
            // Computed before x-authorization exists, over the four headers put above and the body
            // string.
            String signPost = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPostWithPop(hashMap, paramsAsString);
            hashMap.put("x-authorization", signPost);
            // The header is already in the map, but a null or empty signature throws here, so no
            // request is emitted.
            if (signPost == null || signPost.isEmpty()) {
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, "PopToken is null or empty");
            }
            EnvironmentSdkImpl environmentSdkImpl = EnvironmentSdkImpl.INSTANCE;
            String environmentConfig = environmentSdkImpl.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), "API_GET_PROFILE");
            bioRequestCallback.onNext(new GeneralRequest(environmentConfig, hashMap, paramsAsString));
            bioRequestCallback.onComplete();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions of the calls above without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
