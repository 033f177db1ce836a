package com.valsaro.fallbackloginsdk.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fallback login request: merging the caller's OAuth parameters and travelling in a parcel. */
@RunWith(RobolectricTestRunner.class)
public class FallbackLoginAPIRequestTest {

    @Test
    public void callerParamsAreMergedAndSurviveTheParcel() {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", "app1");
        params.put("display", "web");
        params.put("redirect_uri", "https://127.0.0.1/cb");
        FallbackLoginAPIRequest request = new FallbackLoginAPIRequest("user", "token", "req-1", params);

        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        FallbackLoginAPIRequest back = FallbackLoginAPIRequest.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(request, back);
        assertEquals("app1", back.getOauthParameters().get("client_id"));
        // the caller's redirect_uri replaces the default, its display does not
        assertEquals("https://127.0.0.1/cb", back.getOauthParameters().get("redirect_uri"));
        assertEquals(FallbackLoginAPIRequest.VALUE_RESPONSE_TYPE, back.getOauthParameters().get("response_type"));
        assertEquals(request.getDefaultOathParams().get("display"), back.getOauthParameters().get("display"));
    }

    @Test
    public void noCallerParamsGiveTheDefaults() {
        FallbackLoginAPIRequest request = new FallbackLoginAPIRequest("user", "token", "req-2", new HashMap<>());
        assertEquals(request.getDefaultOathParams(), request.getOauthParameters());
    }
}
