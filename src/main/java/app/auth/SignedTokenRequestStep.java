package app.auth;

import android.content.Context;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.ras.utils.RasPrefs;

import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;
import operations.AsdkOperation;
import operations.BioRequestCallback;

/**
 * First step of the legacy token calls (access token, auth code): the signed POST to the service
 * named by {@code endpointKey} in the environment config, with the DAT as authorization and the
 * user's id and password (when given) in the body. A missing context, DAT or signature fails before
 * any request.
 */
public abstract class SignedTokenRequestStep implements AsdkOperation.Source {
    public final String endpointKey;
    public final TokenRequestManager tokenRequestManager;
    public final Context context;
    public final Map extras;
    public final String datToken;
    public final String userId;
    public final String password;

    protected SignedTokenRequestStep(String endpointKey, TokenRequestManager tokenRequestManager, Context context, Map extras, String datToken, String userId, String password) {
        this.endpointKey = endpointKey;
        this.tokenRequestManager = tokenRequestManager;
        this.context = context;
        this.extras = extras;
        this.datToken = datToken;
        this.userId = userId;
        this.password = password;
    }

    @Override
    public void subscribe(BioRequestCallback emitter) throws Exception {
        if (context == null) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_APPLICATION_CONTEXT, ExceptionCode.MISSING_APPLICATION_CONTEXT.getErrorDescription());
        }
        if (datToken == null || datToken.isEmpty()) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, "DatToken is null or empty");
        }
        tokenRequestManager.rasPrefs = RasPrefs.getInstance();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-type", "application/json; charset=utf-8");
        headers.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
        headers.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(context));
        headers.put("authorization", datToken);
        String body = tokenRequestManager.buildRequestBody(extras, userId, password, context, false);
        String signPost = new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPostWithPop(headers, body);
        if (signPost == null || signPost.isEmpty()) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.MISSING_INPUT, "PopToken is null or empty");
        }
        headers.put("x-authorization", signPost);
        String url = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), endpointKey);
        tokenRequestManager.sessionBuilder = new SessionAction.Builder();
        tokenRequestManager.sessionBuilder.addExtraAction(new Pair<>("apiRoute", url), new Pair<>("apiProvider", "ras"))
                .addTimestamp("apiStartTime", tokenRequestManager.networkTime.getSystemOrCachedTime());
        emitter.onNext(new GeneralRequest(url, headers, body));
        emitter.onComplete();
    }
}
