/*
 * Holds the string keys and a few fixed values used to name request parameters, kept in one place
 * so every caller spells them the same way.
 */
package com.valsaro.commonssdk.utils;

import androidx.annotation.Keep;

/**
 * Request constants
 */
@Keep
public final class RequestConstantKey {
    /**
     * Singleton created in the static block; the constructor is private, so this is the only
     * instance.
     */
    public static final RequestConstantKey INSTANCE;

    public static final String USER_ID = "user_id";
    public static final String BIOMETRY_TYPE = "biometryType";
    public static final String PLATFORM = "platform";
    public static final String DELETE_ALL = "deleteAll";
    public static final String SSO_SESSION_ID_KEY = "sso_session_id";
    public static final String RESPONSE_SELECTION_KEY = "response_selection";
    public static final String MESSAGE_KEY = "message";
    public static final String IAM_KEY = "iam";
    public static final String RESPONSE_TYPE_KEY = "response_type";
    public static final String CLIENT_ID_KEY = "client_id";
    public static final String REDIRECT_URI_KEY = "redirect_uri";
    public static final String ACCESS_TYPE_KEY = "access_type";
    public static final String SCOPE_KEY = "scope";
    public static final String APPROVAL_PROMPT_KEY = "approval_prompt";
    public static final String STATE_KEY = "state";
    public static final String LINE_LINK_OPTION_KEY = "linelinkoption";
    public static final String RE_AUTH_KEY = "re_auth";
    public static final String TRANS_ID_KEY = "trans_id";
    public static final String UUID = "uuid";
    /**
     * Unlike its neighbours this key is upper case; each value is the exact text callers use, so
     * changing one changes the key everywhere it is read.
     */
    public static final String DEVICE_KEY = "DEVICE";
    /**
     * LANGUAGE_KEY and LANG_KEY are separate keys with different text, not aliases.
     */
    public static final String LANGUAGE_KEY = "language";
    public static final String LANG_KEY = "lang";
    /**
     * SKIP_VALUE and DISPLAY_VALUE are parameter values rather than key names.
     */
    public static final String SKIP_VALUE = "skip";
    public static final String DISPLAY_KEY = "display";
    public static final String DISPLAY_VALUE = "sdk";

    private RequestConstantKey() {
    }

    static {
        RequestConstantKey requestConstantKey = new RequestConstantKey();
        INSTANCE = requestConstantKey;


    }
}
