package app;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.ras.profile.ProfileTaskHelper;

/**
 * A failed V3 (first name) profile call: the failure goes into the "first_name" report (status failed, the
 * error as failure reason, the session action added) and the error is passed on to the caller.
 */
public final class ProfileV3ErrorHandler extends ProfileV1ErrorHandler {

    /** The DAT the call was made with (kept with the handler, as given by the helper). */
    public final String datToken;

    public ProfileV3ErrorHandler(ProfileTaskHelper helper, SessionAction.Builder sessionBuilder, String datToken) {
        super(helper, sessionBuilder, "first_name");
        this.datToken = datToken;
    }
}
