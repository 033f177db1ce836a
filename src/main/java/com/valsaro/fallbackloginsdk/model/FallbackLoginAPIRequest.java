/*
 * Carries a login request, made of a request id, user id, token and OAuth query parameters,
 * between Android components as a Parcelable. The parameters start from defaults for display,
 * language, redirect URI and response type, and the display default depends on whether the runtime
 * variables report an access token. A caller's map adds its own keys, but only redirect_uri and
 * response_type can replace a default. Two requests are equal when their user id and request id
 * match, and the hash uses the request id alone.
 */
package com.valsaro.fallbackloginsdk.model;

import app.auth.FallbackLoginAPIRequestCreator;

import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;

import java.util.HashMap;
import java.util.Map;

public class FallbackLoginAPIRequest implements Parcelable {
    public static final String KEY_DISPLAY = "display";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_REDIRECT_URI = "redirect_uri";
    public static final String KEY_RESPONSE_TYPE = "response_type";
    public static final String VALUE_DISPLAY = "sdk";
    public static final String VALUE_DISPLAY_APP = "app";
    public static final String VALUE_LANGUAGE = "en";
    public static final String VALUE_REDIRECT_URI = "https://localhost";
    public static final String VALUE_RESPONSE_TYPE = "code";

    /**
     * Android uses this creator to rebuild instances from a Parcel, for example when the request
     * is read back from intent extras.
     */
    public static final Parcelable.Creator<FallbackLoginAPIRequest> CREATOR = new FallbackLoginAPIRequestCreator();

    public String requestId;
    public String userId;
    public String token;
    public HashMap oauthParameters;

    public FallbackLoginAPIRequest() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them, so a change to one order must be
     * made in the other.
     */
    public FallbackLoginAPIRequest(Parcel parcel) {
        this();
        requestId = parcel.readString();
        userId = parcel.readString();
        token = parcel.readString();
        oauthParameters = (HashMap) parcel.readSerializable();
    }

    public FallbackLoginAPIRequest(String userId, String token, String id) {
        this();
        this.userId = userId;
        this.token = token;
        requestId = id;
        oauthParameters = getDefaultOathParams();
    }

    /**
     * Example: a map {scope: "s", display: "web", redirect_uri: "r"} adds scope, keeps the default
     * display, replaces redirect_uri with "r" and leaves response_type as "code".
     */
    public FallbackLoginAPIRequest(String userId, String token, String id, Map<String, String> oauthParameters) {
        this(userId, token, id);

        // A null or empty map rebuilds the same defaults that the delegated constructor already
        // set.
        if (oauthParameters != null && !oauthParameters.isEmpty()) {
            for (Map.Entry<String, String> entry : oauthParameters.entrySet()) {
                if (!this.oauthParameters.containsKey(entry.getKey())) {
                    this.oauthParameters.put(entry.getKey(), entry.getValue());
                }
            }
            // These two overrides run after the merge loop because that loop never replaces a key
            // that already has a default.
            if (oauthParameters.containsKey(KEY_REDIRECT_URI)) {
                this.oauthParameters.put(KEY_REDIRECT_URI, oauthParameters.get(KEY_REDIRECT_URI));
            }
            if (oauthParameters.containsKey(KEY_RESPONSE_TYPE)) {
                this.oauthParameters.put(KEY_RESPONSE_TYPE, oauthParameters.get(KEY_RESPONSE_TYPE));
            }
        } else {
            this.oauthParameters = getDefaultOathParams();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FallbackLoginAPIRequest)) return false;

        FallbackLoginAPIRequest that = (FallbackLoginAPIRequest) o;

        // The token and the OAuth parameters play no part in equality.
        if (!userId.equals(that.userId)) return false;
        if (!requestId.equals(that.requestId)) return false;

        return true;
    }

    /**
     * Builds a new map on each call, with display "app" when no access token is in use and "sdk"
     * when one is. Language comes from the runtime language through AppLocale, and the redirect
     * URI and response type are fixed values.
     */
    public HashMap<String, String> getDefaultOathParams() {
        HashMap<String, String> oauthParameters = new HashMap<>();
        if (!RunTimeVariables.getInstance().isAccessToken()) {
            oauthParameters.put(KEY_DISPLAY, VALUE_DISPLAY_APP);
        } else {
            oauthParameters.put(KEY_DISPLAY, VALUE_DISPLAY);
        }
        oauthParameters.put(KEY_LANGUAGE, AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
        oauthParameters.put(KEY_REDIRECT_URI, VALUE_REDIRECT_URI);
        oauthParameters.put(KEY_RESPONSE_TYPE, VALUE_RESPONSE_TYPE);

        return oauthParameters;
    }

    public HashMap<String, String> getOauthParameters() {
        return oauthParameters;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int hashCode() {
        // Hashing the request id alone agrees with equals, because equal requests always share a
        // request id.
        return requestId.hashCode();
    }

    @Override
    public String toString() {
        // The token is left out of this text.
        return "APIRequest{" +
                "id='" + requestId + '\'' +
                ", userId='" + userId + '\'' +
                ", oauthParameters=" + oauthParameters +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out, int ret) {
        out.writeString(requestId);
        out.writeString(userId);
        out.writeString(token);
        out.writeSerializable(oauthParameters);
    }

}
