/*
 * Holds the request and user identifiers, session token and OAuth query parameters used to build
 * the sign-up URL, and reaches the sign-up activity as a Parcelable intent extra. The three- and
 * four-argument constructors start from a four-entry default map that reads the runtime
 * access-token mode and language. The four-argument one then merges caller entries into that map.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.valsaro.signupsdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.util.HashMap;
import java.util.Map;

/**
 * This model will be used for building the Sign Up Url.
 *
 */
public class SignUpAPIRequest implements Parcelable {
    public static final String KEY_REDIRECT_URI = "redirect_uri";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_RESPONSE_TYPE = "response_type";
    public static final String KEY_DISPLAY = "display";

    public static final String VALUE_LANGUAGE = "en";
    public static final String VALUE_RESPONSE_TYPE = "code";
    public static final String VALUE_DISPLAY = "sdk";
    public static final String VALUE_DISPLAY_APP = "app";
    public static final String VALUE_REDIRECT_URI = "https://localhost";

    public String requestId;
    public String userId;
    public String sessionToken;
    /**
     * Raw Map type, treated as String keys to String values by the getter and by the Parcel code,
     * which casts it to HashMap.
     */
    public Map oauthParameters;

    @SuppressWarnings("unused")
    public SignUpAPIRequest() { }

    public SignUpAPIRequest(String userId, String sessionToken, String requestId) {
        this();
        this.userId = userId;
        this.sessionToken = sessionToken;
        this.requestId = requestId;
        // Each call builds a new HashMap, so each instance built this way gets its own map.
        this.oauthParameters = getDefaultOathParams();
    }

    /**
     * A caller entry is added when its key is not already among the defaults or its value is
     * "sdk N". Otherwise display and language are never replaced by the loop. redirect_uri and
     * response_type are then copied explicitly below. A null or empty map leaves the defaults in place.
     */
    public SignUpAPIRequest(String userId, String sessionToken, String requestId,
                            Map<String, String> oauthParameters) {
        // Delegating first fills this.oauthParameters with the defaults, which the merge loop
        // below checks keys against.
        this(userId, sessionToken, requestId);
        /* filter OAUTH params; only some are accepted */
        if (oauthParameters != null && !oauthParameters.isEmpty()) {
            AsdkLog.w("overriding OAUTH defaults");
            for (Map.Entry<String, String> entry : oauthParameters.entrySet()) {
                AsdkLog.w("%s=%s", entry.getKey(), entry.getValue());
                if ("sdk N".equals(entry.getValue()) || !this.oauthParameters.containsKey(entry.getKey())) {
                    this.oauthParameters.put(entry.getKey(), entry.getValue());
                }
            }
            if (oauthParameters.containsKey(KEY_REDIRECT_URI)) this.oauthParameters.put(KEY_REDIRECT_URI, oauthParameters.get(KEY_REDIRECT_URI));
            RunTimeVariables environment = RunTimeVariables.getInstance();
            // A non-empty runtime display type is appended, after a space, to whatever display
            // holds now; with display "sdk" and a display type of "N" the result is "sdk N".
            if(environment.getDisplayType() != null && !TextUtils.isEmpty(environment.getDisplayType())) {
                String displayType = this.oauthParameters.get(KEY_DISPLAY) + " " + environment.getDisplayType();
                this.oauthParameters.put(KEY_DISPLAY, displayType);
            }
            // A caller response_type likewise replaces the default "code", after the display step.
            if (oauthParameters.containsKey(KEY_RESPONSE_TYPE)) this.oauthParameters.put(KEY_RESPONSE_TYPE, oauthParameters.get(KEY_RESPONSE_TYPE));
        } else {
            // Builds a fresh default map in place of the one set by the delegated constructor.
            this.oauthParameters = getDefaultOathParams();
        }
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, String> getOauthParameters() {
        return oauthParameters;
    }

    /**
     * Display is "app" outside access-token mode and "sdk" in it. RunTimeVariables is read on
     * every call, so the map reflects the runtime state at that moment.
     */
    public Map<String, String> getDefaultOathParams() {
        Map<String, String> oauthParams = new HashMap<>();
        if (!RunTimeVariables.getInstance().isAccessToken()) {
            oauthParams.put(KEY_DISPLAY, VALUE_DISPLAY_APP);
        } else {
            oauthParams.put(KEY_DISPLAY, VALUE_DISPLAY);
        }
        oauthParams.put(KEY_LANGUAGE, AppLocale.getValue(RunTimeVariables.getInstance().getLanguage()));
        oauthParams.put(KEY_REDIRECT_URI, VALUE_REDIRECT_URI);
        oauthParams.put(KEY_RESPONSE_TYPE, VALUE_RESPONSE_TYPE);
        return oauthParams;
    }

    @Override
    public String toString() {
        return "APIRequest{id='" + requestId + '\'' +
                ", userId='" + userId + '\'' +
                ", oauthParameters=" + oauthParameters +
                '}';
    }

    /**
     * Two requests are equal when both userId and requestId match; this object's userId and
     * requestId must be non-null, or the comparison throws NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof SignUpAPIRequest)) return false;
        SignUpAPIRequest signUpAPIRequest = (SignUpAPIRequest) object;
        if(!this.userId.equals(signUpAPIRequest.userId)){
            return false;
        }
        return this.requestId.equals(signUpAPIRequest.requestId);
    }

    /**
     * Hashes requestId alone, which stays consistent with equals because equal requests share a
     * requestId.
     */
    @Override
    public int hashCode() {
        return this.requestId.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes requestId, userId, sessionToken and then the map, the exact order the Parcel
     * constructor reads them back in, so both must change together. The cast needs oauthParameters
     * to be a HashMap or null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.requestId);
        dest.writeString(this.userId);
        dest.writeString(this.sessionToken);
        dest.writeSerializable((HashMap<String,String>)this.oauthParameters);
    }

    public SignUpAPIRequest(Parcel in) {
        this();
        this.requestId = in.readString();
        this.userId = in.readString();
        this.sessionToken = in.readString();
        this.oauthParameters = (HashMap<String,String>)in.readSerializable();
    }

    /**
     * Lets a Bundle recreate instances, as when the activity reads its "apiRequest" extra.
     */
    public static final Creator<SignUpAPIRequest> CREATOR = new Creator<SignUpAPIRequest>() {
        @Override
        public SignUpAPIRequest createFromParcel(Parcel source) {
            return new SignUpAPIRequest(source);
        }

        @Override
        public SignUpAPIRequest[] newArray(int size) {
            return new SignUpAPIRequest[size];
        }
    };
}
