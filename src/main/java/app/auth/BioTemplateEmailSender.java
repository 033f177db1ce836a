/*
 * Used inside an access-token chain: it starts a template email and passes the token response
 * along unchanged as a single-item Observable. The change template is chosen when isChangeTemplate
 * is true, otherwise the creation template. The mail is sent for userId with the token's UUID and
 * the given user info. The email runs as its own subscription whose errors become false, so the
 * returned stream does not wait on it.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import io.reactivex.functions.Function;
import com.valsaro.bassdk.email.EmailAgentImpl;
import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.ras.model.UserInfo;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

public final class BioTemplateEmailSender implements Function {
    public final BasAgentImpl flowContext;
    public final boolean isChangeTemplate;
    public final String userId;
    public final UserInfo userInfo;

    public BioTemplateEmailSender(BasAgentImpl authFlowContext, boolean isChangeTemplate, String userId, UserInfo userInfo) {
        this.flowContext = authFlowContext;
        this.isChangeTemplate = isChangeTemplate;
        this.userId = userId;
        this.userInfo = userInfo;
    }

    @Override
    public final Object apply(Object obj) {
        AccessTokenResponse accessTokenResponse = (AccessTokenResponse) obj;
        // getAccessToken() must be non-null here, or this line throws before the response is
        // passed on.
        EmailAgentImpl.getInstance().sendEmail(this.isChangeTemplate ? TemplateId.getBioTemplateChange() : TemplateId.getBioTemplateCreation(), this.userId, accessTokenResponse.getAccessToken().getUuid(), this.userInfo, this.flowContext.context).onErrorReturn(new ErrorToFalseMapper()).subscribe(sent -> AsdkLog.v("bio template email sent: " + sent), new ErrorLogger());
        return io.reactivex.Observable.just(accessTokenResponse);
    }
}
