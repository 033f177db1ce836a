/*
 * Turns a deregister response into an email-sending stream, taking the context, recipient,
 * subject, message and session id from the DeregisterRequest it holds.
 */
package app.auth;

import com.valsaro.bassdk.email.EmailAgent;
import com.valsaro.bassdk.email.EmailAgentImpl;
import com.valsaro.bassdk.models.BasDeregisterResponse;
import io.reactivex.functions.Function;

public final class DeregisterEmailMapper implements Function {
    public final DeregisterRequest request;

    public DeregisterEmailMapper(DeregisterRequest deregisterRequest) {
        this.request = deregisterRequest;
    }

    @Override
    public final Object apply(Object obj) {
        EmailAgent instance = EmailAgentImpl.getInstance();
        // The send result goes through F with an ErrorToFalseMapper, then through C with a
        // DeregisterResultMapper that holds the deregister response.
        return instance.sendEmail(this.request.context, this.request.recipient, this.request.subject, this.request.message, this.request.session.id).F(new ErrorToFalseMapper()).C(new DeregisterResultMapper((BasDeregisterResponse) obj));
    }
}
