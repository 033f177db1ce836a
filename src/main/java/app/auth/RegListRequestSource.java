/*
 * Builds the registration-list request and emits it as one GeneralRequest. It ensures the agent's
 * shared NokNok client exists. It then builds a JSON body with language, uuid, transaction id and
 * the client id nested under iam, and signs that body with the content-type and authorization
 * headers.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import com.valsaro.bassdk.noknok.NokNok;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.ras.model.UserInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import operations.BioRequestCallback;
import operations.AsdkOperation;

public final class RegListRequestSource implements AsdkOperation.Source {
  public final BasAgentImpl authFlowContext;
  public final String uuid;
  public final UserInfo userInfo;
  public final String authorization;

  public RegListRequestSource(BasAgentImpl authFlowContext, UserInfo userInfo, String uuid, String authorization) {
    this.authFlowContext = authFlowContext;
    this.uuid = uuid;
    this.userInfo = userInfo;
    this.authorization = authorization;
  }

  @Override
  public void subscribe(BioRequestCallback bioRequestCallback) throws ASDKException, JSONException {
    if (authFlowContext.nokNok == null) {
      authFlowContext.nokNok = new NokNok(authFlowContext.activity);
      authFlowContext.nokNok.initClient();
    }
    JSONObject jSONObject = new JSONObject();
    jSONObject.put("lang", AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
    jSONObject.put("uuid", uuid);
    jSONObject.put("trans_id", userInfo.getTransId());
    JSONObject jSONObject2 = new JSONObject();
    jSONObject2.put("client_id", userInfo.getClientId());
    // Gives the body an iam object of the form {"client_id": ...}, while auth init puts the value
    // of getIam there.
    jSONObject.put("iam", jSONObject2);
    // Undoes JSONObject's "\/" escaping so the signed and sent body match.
    String requestBody = jSONObject.toString().replace("\\/", "/");
    HashMap<String, String> hashMap = new HashMap<>();
    hashMap.put("content-type", "application/json; charset=utf-8");
    hashMap.put("authorization", authorization);
    // Only the two headers above are signed; this request carries no accept-language or device id
    // header.
    hashMap.put("x-authorization", BasAgentImpl.signRequest(hashMap, requestBody));
    String endpoint = authFlowContext.getEndpoint("API_REG_LIST");
    // Emits one request, then completes.
    bioRequestCallback.onNext(new GeneralRequest(endpoint, hashMap, requestBody));
    bioRequestCallback.onComplete();
  }
}
