/*
 * Wraps each JSONObject it receives in a new BasListResponse through setList and returns that
 * response.
 */
package app.auth;

import com.valsaro.bassdk.models.BasListResponse;

import org.json.JSONObject;

import io.reactivex.functions.Function;

public final class BasListResponseMapper implements Function {

    @Override
    public final Object apply(Object o) {
        JSONObject jSONObject = (JSONObject) o;
        BasListResponse basListResponse = new BasListResponse();
        basListResponse.setList(jSONObject);
        return basListResponse;
    }
}
