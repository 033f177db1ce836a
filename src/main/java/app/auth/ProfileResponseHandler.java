package app.auth;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ExceptionSingleton;
import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Function;
import okhttp3.Response;
import operations.AsdkOperation;

/**
 * Handles the answer of a profile call. A 2xx answer is recorded in the call's session action and
 * report ("first_name" for V3, "user_profile" for V1) and its body (the profile JSON) passed on:
 * as the value for the V3 chain (a map step), as a one-item operation for the V1 chain (a flatMap
 * step). Any other status, or no body, fails with the HTTP error of its code.
 */
public final class ProfileResponseHandler implements Function {
    public final GeneralRequest request;
    public final SessionAction.Builder sessionBuilder;
    public final String flow;
    public final boolean asOperation;
    public final android.content.Context context;
    public final com.valsaro.commonssdk.ntp.NetworkTime networkTime;

    public ProfileResponseHandler(FirstNameOwner owner, GeneralRequest request) {
        this(request, owner.sessionActionBuilder, "first_name", false, owner.profileTaskHelper);
    }

    public ProfileResponseHandler(ProfileV1Request owner, GeneralRequest request) {
        this(request, owner.sessionBuilder, "user_profile", true, owner.helper);
    }

    private ProfileResponseHandler(GeneralRequest request, SessionAction.Builder sessionBuilder, String flow, boolean asOperation,
                                   com.valsaro.ras.profile.ProfileTaskHelper helper) {
        this.request = request;
        this.sessionBuilder = sessionBuilder;
        this.flow = flow;
        this.asOperation = asOperation;
        this.context = helper.context;
        this.networkTime = helper.networkTime;
    }

    @Override
    public Object apply(Object obj) throws Exception {
        Response response = (Response) obj;
        String body = response.body() != null ? response.body().string() : null;
        long endTime;
        try {
            endTime = networkTime.getSystemOrCachedTime();
        } catch (Exception noTime) {
            endTime = System.currentTimeMillis();
        }
        sessionBuilder.addExtraAction(new kotlin.Pair<>("apiHttpStatus", String.valueOf(response.code())));
        if (!response.isSuccessful() || body == null) {
            throw ExceptionSingleton.Companion.getHttpError(response.code());
        }
        SessionAction action = GenerateRemReport.buildApiResponseBody(sessionBuilder, body, request.getBody(), endTime, request.getUrl(), flow);
        GenerateRemReport.addSessionAction(context, action, flow);
        return asOperation ? AsdkOperation.just(body) : body;
    }
}
