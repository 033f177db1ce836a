package app;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.ras.profile.ProfileTaskHelper;

/**
 * Marks the start of the V3 (first name) profile call in its session action (route, provider "ras", start
 * time) and passes the request on unchanged.
 */
public final class ProfileV3SessionActionMapper extends ProfileV1SessionActionMapper {

    public ProfileV3SessionActionMapper(ProfileTaskHelper helper, SessionAction.Builder sessionBuilder) {
        super(helper, sessionBuilder);
    }
}
