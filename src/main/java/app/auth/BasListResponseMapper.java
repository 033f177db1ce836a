package app.auth;

import com.valsaro.bassdk.models.BasListResponse;

import org.json.JSONObject;

import rh.d_2;

/**
 * Wraps a raw JSON object in a BasListResponse without checking its content.
 */
public final class BasListResponseMapper implements d_2 {

    @Override
    public final Object apply(Object o) {
        JSONObject jSONObject = (JSONObject) o;
        BasListResponse basListResponse = new BasListResponse();
        basListResponse.setList(jSONObject);
        return basListResponse;
    }
}
