/*
 * Maps an access token to a BAS deregistration call, made through DeRegisterWorker's static
 * controller and user info. The device UUID comes from the controller, with fallbacks to stored
 * credentials. The biometric flag and template name captured at construction are passed along, and
 * the call's result is returned unchanged.
 */
package app.auth;

import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.nalactivitysdk.controller.workers.DeRegisterWorker;

import io.reactivex.functions.Function;

public final class DeRegisterMapper implements Function {
    public final boolean bioEnabled;
    public final String templateName;
    public final DeRegisterWorker worker;

    public DeRegisterMapper(DeRegisterWorker deRegisterWorker, boolean bioEnabled, String templateName) {
        this.worker = deRegisterWorker;
        this.bioEnabled = bioEnabled;
        this.templateName = templateName;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException {
        // The incoming value must be a String; it is passed through as the access token.
        String accessToken = (String) obj;
        DeRegisterWorker worker = this.worker;
        worker.getApplicationContext();
        String uuid;
        // Falls back to the UUID of the stored auth code, then to that of the stored access token
        try {
            uuid = DeRegisterWorker.controller.getUUID();
        } catch (ASDKException e) {
            try {
                uuid = DeRegisterWorker.controller.getCurrentAuthCode(worker.getApplicationContext()).getUuid();
            } catch (ASDKException e2) {
                // If this last lookup also throws, its ASDKException leaves apply and fails the
                // stream.
                uuid = DeRegisterWorker.controller.getCurrentAccessToken(worker.getApplicationContext()).getUuid();
            }
        }
        // templateName is converted with TemplateId.valueOf on every call.
        return DeRegisterWorker.controller.basDeRegister(accessToken, DeRegisterWorker.userInfo, uuid, this.bioEnabled, TemplateId.valueOf(this.templateName));
    }
}
