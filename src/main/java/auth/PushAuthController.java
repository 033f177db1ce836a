package auth;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import operations.AsdkOperation;

/**
 * Push approval calls of the identity SDK (PushAuthControllerImpl): checks a push PIN, checks that a
 * push request id is still pending, and records the user's answer to a push request.
 */
public interface PushAuthController {

    AsdkOperation validatePushPin(String sso, String xToken, String trnxID, String trnxType);

    AsdkOperation validatePushRequestId(String transactionId, String ssoToken);

    AsdkOperation updatePushStatus(String pushToken, String requestId, String status, String transactionType,
            String accessToken) throws ASDKException;
}
