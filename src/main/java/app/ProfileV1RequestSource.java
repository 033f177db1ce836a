package app;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.commonssdk.utils.JsonUtils;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.ras.profile.ProfileTaskHelper;
import com.valsaro.ras.sdk.models.AccessToken;
import com.valsaro.ras.sdk.models.profile.ProfileV1Request;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.remmodule.GenerateRemReport;

import java.util.HashMap;

import operations.AsdkOperation;
import operations.BioRequestCallback;

/**
 * Builds the V1 profile request (API_GET_PROFILE_V1): the id token of the stored access token and
 * the transaction id, signed like the V3 request (ProfileRequestSource), with the token the caller
 * passes as its second argument as authorization. No stored token or an empty authorization token
 * fails with MISSING_INPUT before any request.
 */
public final class ProfileV1RequestSource implements AsdkOperation.Source {
    public final ProfileTaskHelper helper;
    public final String flow;
    public final String token;
    public final String moduleName;

    public ProfileV1RequestSource(ProfileTaskHelper helper, String flow, String token, String moduleName) {
        this.helper = helper;
        this.flow = flow;
        this.token = token;
        this.moduleName = moduleName;
    }

    @Override
    public void subscribe(BioRequestCallback emitter) throws Exception {
        if (token == null || token.isEmpty()) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, "DatToken is null or empty");
        }
        AccessToken accessToken = RasPrefs.getInstance().getAccessToken();
        String idToken = accessToken != null ? accessToken.getFirstAccessTokenId() : null;
        if (idToken == null || idToken.isEmpty()) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, "No id token stored");
        }
        AsdkLog.d("V1 profile call for flow " + flow + " from " + moduleName);
        GenerateRemReport.getPrimaryAppParams("user_profile").setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json; charset=utf-8");
        headers.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
        headers.put("authorization", token);
        headers.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(helper.context));
        String body = JsonUtils.getGson().toJson(new ProfileV1Request(RunTimeVariables.getInstance().getTransId(), idToken));
        String signPost = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPostWithPop(headers, body);
        if (signPost == null || signPost.isEmpty()) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, "PopToken is null or empty");
        }
        headers.put("x-authorization", signPost);
        String url = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), "API_GET_PROFILE_V1");
        emitter.onNext(new GeneralRequest(url, headers, body));
        emitter.onComplete();
    }
}
