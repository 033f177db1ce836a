/*
 * Turns an auth code response into an email send whose stream emits that same response. The
 * biometric change template is used when biometricChange is set, the creation template otherwise.
 * Errors from the send go to ErrorToFalseMapper, and the final map drops the send result.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import com.valsaro.bassdk.email.EmailAgentImpl;
import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.ras.model.UserInfo;

public final class BioEmailMapper implements io.reactivex.functions.Function {
    @Override
    final public Object apply(Object obj) {
        AuthCodeResponse response = (AuthCodeResponse) obj;

        // getAuthCode() must be non-null here, since getUuid is called on it directly.
        return EmailAgentImpl.getInstance().sendEmail(biometricChange
                        ? TemplateId.getBioTemplateChange() : TemplateId.getBioTemplateCreation(),
                email, response.getAuthCode().getUuid(), userInfo, context.context
        )
                .onErrorReturn(new ErrorToFalseMapper())
                .map(sent -> response);
    }

    public final BasAgentImpl context;
    public final String email;
    public final UserInfo userInfo;
    public final boolean biometricChange;

    public BioEmailMapper(BasAgentImpl context, boolean biometricChange, String email, UserInfo userInfo) {
        this.context = context;
        this.biometricChange = biometricChange;
        this.email = email;
        this.userInfo = userInfo;
    }
}
