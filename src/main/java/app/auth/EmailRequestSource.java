/*
 * Builds the send-email request and emits it as one GeneralRequest. Inputs are validated first,
 * and the endpoint comes from the current environment's API_SEND_EMAIL entry. The EmailRequest's
 * string form is used as the body. That same string is signed with a proof-of-possession token
 * into x-authorization, so the signature covers exactly the body that is sent.
 */
package app.auth;

import android.content.Context;

import com.valsaro.bassdk.email.EmailAgentImpl;
import com.valsaro.bassdk.models.EmailRequest;
import com.valsaro.bassdk.models.TemplateId;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.commonssdk.utils.BasUtils;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.PopImpl;
import com.valsaro.ras.model.UserInfo;

import java.util.HashMap;

import operations.BioRequestCallback;
import operations.AsdkOperation;

public final class EmailRequestSource implements AsdkOperation.Source {

    public final EmailAgentImpl emailAgent;
    public final String accessToken;
    public final String transId;
    public final UserInfo userInfo;
    public final Context context;
    public final TemplateId templateId;


    public EmailRequestSource(EmailAgentImpl emailAgentImpl, String accessToken, String transId, UserInfo userInfo, Context context, TemplateId templateId) {
        this.emailAgent = emailAgentImpl;
        this.accessToken = accessToken;
        this.transId = transId;
        this.userInfo = userInfo;
        this.context = context;
        this.templateId = templateId;
    }

    @Override
    public void subscribe(BioRequestCallback bioRequestCallback) throws ASDKException {
        try {
            // Runs before any field is read, so bad input fails before the endpoint lookup or
            // signing.
            EmailAgentImpl.validateInput(accessToken, transId, userInfo, context);
            String environmentConfig = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), "API_SEND_EMAIL");
            EmailRequest emailRequest = new EmailRequest();
            emailRequest.setClient("SDK");
            emailRequest.setClientId(userInfo.getClientId());
            emailRequest.setPlatform(EmailAgentImpl.platform);
            emailRequest.setTransId(userInfo.getTransId());
            // The uuid field takes the transId argument, while the trans id field comes from
            // userInfo.
            emailRequest.setUuid(transId);
            emailRequest.setBiometryType(BasUtils.getBioMetricType());
            // Without a template the process field is left unset.
            if (templateId != null) {
                emailRequest.setProcess(templateId.name());
            }
            emailRequest.setLanguage(AppLocale.getLanguage(RunTimeVariables.getInstance().getLanguage()).getValue());
            String body = emailRequest.toString();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("content-type", "application/json; charset=utf-8");
            headers.put("authorization", accessToken);
            headers.put("accept-language", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
            headers.put("x-device-id", DeviceUtils.getDeviceIdEncrypted(context));
            // The token lifetime comes from the runtime variables; the signature covers the four
            // headers put above and the body.
            headers.put("x-authorization", new PopImpl(RunTimeVariables.getInstance().getPopTokenTTL()).signPostWithPop(headers, body));
            AsdkLog.i("emailRequest: " + body);
            bioRequestCallback.onNext(new GeneralRequest(environmentConfig, headers, body));
            bioRequestCallback.onComplete();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions of the calls above without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown as is. The method never returns;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
