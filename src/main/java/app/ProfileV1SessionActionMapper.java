package app;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.ras.profile.ProfileTaskHelper;

import io.reactivex.functions.Function;
import kotlin.Pair;

/**
 * Marks the start of the V1 profile call in its session action (route, provider "ras", start
 * time) and passes the request on unchanged. The V3 (first name) call marks its start the same way.
 */
public class ProfileV1SessionActionMapper implements Function {
    public final ProfileTaskHelper helper;
    public final SessionAction.Builder sessionBuilder;

    public ProfileV1SessionActionMapper(ProfileTaskHelper helper, SessionAction.Builder sessionBuilder) {
        this.helper = helper;
        this.sessionBuilder = sessionBuilder;
    }

    @Override
    public Object apply(Object obj) throws CustomException.TimeNotAvailableException {
        GeneralRequest request = (GeneralRequest) obj;
        sessionBuilder.addExtraAction(new Pair<>("apiRoute", request.getUrl()), new Pair<>("apiProvider", "ras"))
                .addTimestamp("apiStartTime", helper.networkTime.getSystemOrCachedTime());
        return request;
    }
}
