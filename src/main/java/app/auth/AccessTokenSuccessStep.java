package app.auth;

import android.content.Context;

import com.valsaro.commonssdk.models.GeneralRequest;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Response;

/**
 * Sends the access token request (the host's access token call, so it can be cancelled) and maps
 * the answer with PasswordAuthResponseMapper to an AccessTokenResponse, reported under
 * {@link #flowName}. The parser gets {@link #userId} (the user id entered) as subscriber id and
 * {@link #datToken} (the DAT, which the follow-up first-name call sends) as profile id.
 */
public final class AccessTokenSuccessStep implements Function {
    public final TokenRequestManager tokenRequestManager;
    public final String flowName;
    public final String datToken;
    public final String userId;
    public final Context context;

    public AccessTokenSuccessStep(TokenRequestManager tokenRequestManager, String flowName, String userId, String datToken, Context context) {
        this.tokenRequestManager = tokenRequestManager;
        this.flowName = flowName;
        this.userId = userId;
        this.datToken = datToken;
        this.context = context;
    }

    @Override
    public Object apply(Object obj) {
        GeneralRequest request = (GeneralRequest) obj;
        tokenRequestManager.accessTokenCall.setName("Ras Access Token");
        tokenRequestManager.accessTokenCall.setTerminate(false);
        return tokenRequestManager.accessTokenCall.applyHeaders(request.getHeaders())
                .applyUrl(request.getUrl())
                .applyRequestMethod("POST")
                .applyPayload(request.getBody())
                .setTimeouts(60000L, 60000L)
                .asObservable()
                .cast(Response.class)
                .observeOn(Schedulers.io())
                .map(new PasswordAuthResponseMapper(this, request))
                .subscribeOn(Schedulers.io())
                .take(1);
    }
}
