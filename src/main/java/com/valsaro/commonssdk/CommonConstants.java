/*
 * Holds the shared string, int and long values this package uses as map and header keys, HTTP
 * status numbers, flow, screen and control names, tracking labels, formatting patterns and one set
 * of keys to mask. Most members are static final compile-time constants, so Java copies each value
 * into every class that reads it, and changing one means recompiling those readers too. The two
 * values read from Android's Build class, the masked-key set and the INSTANCE object are instead
 * filled in when the class first loads, in the order they appear. After loading, nothing in the
 * class changes.
 */
package com.valsaro.commonssdk;

import android.os.Build;
import android.util.Base64;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Final with a private constructor, so no outside code can subclass it or build another copy;
 * INSTANCE is its one object, and getRemMaskedKeySet gives that object access to the same static
 * set.
 */
public final class CommonConstants {

    /**
     * Equal to API_PROVIDER_DAT, so a string comparison cannot tell which of the two constants
     * produced a value.
     */
    public static final String DAT = "dat";

    /**
     * Spelled differently from CLIENT_ID ("clientId" against "client_id"), so the two are not
     * interchangeable as map or JSON keys.
     */
    public static final String CLIENTID = "clientId";
    public static final String IS_DEVICE_BIO_ENROLLED = "isDeviceBioEnrolled";

    /**
     * Plain ints rather than an enum, so any int can be compared against them; CODE_200 has the
     * same value as STATUS_CODE_SUCCESS.
     */
    public static final int CODE_200 = 200;
    public static final int CODE_400 = 400;
    public static final int CODE_401 = 401;
    public static final int CODE_403 = 403;
    public static final int CODE_500 = 500;
    public static final String IS_PUSH_NOTIFICATION_ENABLED = "isPushNotificationsEnabled";

    public static final String SETUP_BIO_ALERT = "Tired of passwords?";
    public static final String SETUP_BIO_ENROLL = "Setup Fingerprint on your device first";
    public static final String SKIP_CLOSE_UI = "Skip logging in with Example ID Close UI";
    public static final String BIO_ENROLL_ALERT_CONTROL_SETTINGS = "Settings";
    public static final String BIO_ENROLL_ALERT_CONTROL_LATER = "Later";
    /**
     * Date pattern of the SimpleDateFormat kind: a short day name, two-digit day, short month
     * name, four-digit year, 24-hour time and a zone name. Day and month names depend on the
     * formatter's locale, so parsing this text needs a matching locale.
     */
    public static final String TMO_TTL_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
    /*
     * RAT related constants
     * ------------------------------------------------------------------------------------------
     */
    public static final String SIGN_UP_SCREEN_PAGE_ID = "SIGN_UP";
    public static final String FORGOT_PASSWORD_SCREEN_PAGE_ID = "FORGOT_PASSWORD";
    public static final String NAL_SCREEN_PAGE_ID = "NAL";
    public static final String FALLBACK_LOGIN_SCREEN_PAGE_ID = "FALLBACK";
    public static final String CHANGE_PASSWORD_PAGE_ID = "ChangePassword";
    /**
     * Differs from KEEP_ME_LOGGED_IN in both case and wording, so the two are separate keys.
     */
    public static final String STAY_LOGGED_IN = "StayLoggedIn";
    public static final String ALERT_DIALOG_CONTROL_NAME_OK = "Ok";
    public static final String CHANGE_PASSWORD_CONTROL_NAME_SAVE = "Save";
    public static final String SIGN_UP_SCREEN = "SignUpScreen";
    public static final String LOGIN_NAL_SCREEN = "Login";
    public static final String ALERT_DIALOG_CONTROL_NAME_CANCEL = "Cancel";
    /**
     * Same text as FORGOT_PASSWORD, so either constant matches the other in an equals check.
     */
    public static final String CHANGE_PASSWORD_CONTROL_NAME_FORGOT_PASSWORD = "ForgotPassword";
    public static final String FORGOT_PASSWORD_SCREEN = "ForgotPasswordScreen";
    public static final String BIO_CONTROL_NAME_TOUCH_ID = "Fingerprint Id";
    /**
     * Same text as SHOW_PASSWORD; HIDE_PASSWORD is the opposite label.
     */
    public static final String CHANGE_PASSWORD_CONTROL_NAME_SHOW_PASSWORD = "ShowPassword";
    public static final String LINK_LINE_FLOW = "link_line";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String APP_VERSION = "appVersion";
    public static final String DEVICE_OS_VERSION = "deviceOSVersion";
    /**
     * CLOSE, BACK and CHANGE_PASSWORD_CLOSE all hold "Close", while CHANGE_PASSWORD_ACTION_CLOSE
     * holds lowercase "close"; String equality is case-sensitive, so the lowercase one never
     * equals the other three.
     */
    public static final String CLOSE = "Close";
    public static final String NETWORK_TYPE = "networkType";
    public static final String NETWORK_MOBILE = "mobile";
    /**
     * Uppercase, unlike LOG_MSISDN; the masked-key set holds only the lowercase "msisdn", so a key
     * spelled with this constant is not matched by it.
     */
    public static final String MSISDN = "MSISDN";
    public static final String IS_DEVICE_BIO_CAPABLE = "isDeviceBioCapable";
    public static final String IS_DEVICE_BIO_REGISTERED = "isDeviceBioRegistered";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String CLIENT_ID = "client_id";
    /**
     * Same text as LOG_LOGIN_ID, and this constant is one of the entries of the masked-key set, so
     * keys built from either constant are masked.
     */
    public static final String LOGIN_ID = "loginId";
    public static final String SDK_ID = "sdkId";
    public static final String KEEP_ME_LOGGED_IN = "keepMeLoggedIn";
    public static final String WEBVIEW_API_PROVIDER = "eui";
    public static final String NETWORK_WIFI = "wifi";
    public static final String CHANGE_BIO_ACTION = "bio_update";
    public static final String REGISTER_BIO_ACTION = "bio_register";
    public static final String DELETE_BIO_ACTION = "bio_delete";
    /*
     * ActionTrack alert dialog controls
     * ------------------------------------------------------------------------------------------
     */
    public static final String BIO_ALERT_CONTROL_LEARN_MORE_FINGERPRINT = "Learn more about Fingerprint";
    public static final String BIO_ALERT_CONTROL_ENABLE_FINGERPRINT = "Enable Fingerprint";
    public static final String BIO_ALERT_CONTROL_MAYBE_LATER = "Maybe later";
    public static final String API_ROUTE = "apiRoute";
    public static final String API_ERROR_CODE = "apiErrorCode";
    public static final String HDR_AUTHORIZATION_KEY = "authorization";
    public static final String HDR_X_AUTHORIZATION_KEY = "x-authorization";
    public static final String HDR_X_ORIGINATOR_KEY = "x-originator";
    public static final String ACCESS_TOKEN_SIGNUP = "Access Token Sign Up";

    public static final String MISSING_FLOW = "missing_flow";
    public static final String DAT_TOKEN_FLOW = "dat_token";
    public static final String CONFIG_SERVICE_FLOW = "config_service";
    public static final String FALLBACK_LOGIN_ERROR = "sign_up";
    public static final String ACCESS_TOKEN_FORGOT_PASSWORD = "Access Token Forgot Password";
    public static final String AUTH_CODE_SIGNUP = "Auth Code Sign Up";
    public static final String AUTH_CODE_FORGOT_PASSWORD = "Auth Code Forgot Password";
    public static final String ANALYTICS_AUTH_CODE = "Auth Code";
    public static final String BIO_REGISTRATION_FLOW = "bio_registration";

    /**
     * Same text as API_PROVIDER_RAS.
     */
    public static final String RAS = "ras";
    public static final String NSE_EMAIL_FLOW = "nse_email";
    public static final String RAT_NAL_LAUNCH = "nal_render";
    public static final String RAT_WV_CLOSE = "web_close";
    public static final String BACK = "Close";
    /**
     * Three network-auth names hold three different strings ("network_auth_token", "networkAuth"
     * and "network_auth"), so they cannot be swapped for one another.
     */
    public static final String NETWORK_AUTH_FLOW = "network_auth_token";
    public static final String NETWORK_AUTHENTICATION_FLOW = "networkAuth";
    public static final String PASSWORD_AUTH_FLOW = "passwordAuth";
    /**
     * "bio_auth" here and "bioAuth" in BIO_LOGIN_FLOW are different strings; the registration
     * names likewise differ ("bio_registration" against "bioReg").
     */
    public static final String BIO_AUTH_FLOW = "bio_auth";

    public static final String FAILED_DAT_REM = "failed_dat_rem";

    public static final String TOKEN_HEADER = "user_token";

    /**
     * Same text as BUTTON_ID_BIO.
     */
    public static final String ICON_ID_BIO = "Bio";
    public static final String NOK_NOK_TOUCH_ID = "nok_nok_touchId";

    public static final String YES_BUTTON_UUID_ID = "yes_its_me_uuid";

    public static final String UPDATE_PROFILE_FLOW_COMPONENT = "profile";
    public static final String AUTH_CODE_FLOW = "auth_code";
    public static final String BIO_DEREG_FLOW = "bioDereg";
    public static final String BIO_REG_FLOW = "bioReg";
    public static final String DAT_CERTIFICATE_FLOW = "dat_certificate";
    public static final String NETWORK_AUTH_FLOW_COMPONENT = "network_auth";
    public static final String UPDATE_PROFILE_FLOW = "update_profile";

    public static final String UUID = "uuid";

    public static final String BUTTON_ID_BIO = "Bio";
    public static final String UUID_AUTHORIZATION_KEY = "x-device-id";
    /**
     * A zone ID in the form java.util.TimeZone.getTimeZone accepts.
     */
    public static final String UTC_CONST = "UTC";
    public static final String UNSUPPORTED_SPRINT_USER = "Sprint User Login";
    public static final String UNAUTHENTICATED_PAYMENT = "UnAuthenticated Payment";
    public static final String SYSTEM_MESSAGE = "systemMessage";
    public static final String STATUS_SUCCESS = "success";
    public static final String SKIP_SIGN_IN = "Skip Sign In";
    public static final String SILENT_LOGIN = "Silent Login";
    public static final String REM_REPORT = "rem_report";
    public static final String RESPONSE_BODY = "responseBody";

    public static final String NOTME = "NotMe";
    public static final String NO_BUTTON_UUID_ID = "not_me_uuid";

    public static final String KEY_NOTIFICATION_TITLE = "notification_title";
    public static final String KEY_NOTIFICATION_BODY = "notification_body";

    public static final String FORGOT_PASSWORD = "ForgotPassword";

    public static final String LOGIN = "login";
    public static final String ERROR_DESCRIPTION = "errorDescription";
    public static final String ERROR_CODE = "errorCode";
    public static final String DEVICE_AGENT_KEY = "Device-Agent";
    public static final String SSO_AUTH_CODE_FLOW = "sso_code";

    public static final String CONTENT_TYPE_KEY = "content-type";
    public static final String DEFAULT_ENV = "PROD";
    public static final String SHOW_PASSWORD = "ShowPassword";
    /**
     * Only a label string; no cipher or key is built here.
     */
    public static final String DAT_ENCRYPTION_ALGO = "AES-256-CBC";
    public static final String DAT_KEY_ENCODING = "NODE_JS_COMPATIBLE";
    /**
     * Android's Base64.NO_WRAP flag leaves out line breaks, so encoded output stays on one line
     * however long the input is.
     */
    public static final int BASE64_DAT_FLAGS = Base64.NO_WRAP;
    /**
     * 24 hours × 60 minutes × 60 seconds × 1000 ms = 86,400,000; declared long so the product
     * needs no int range.
     */
    public static final long DAY_TO_MILLISECONDS = 86400000;
    public static final String NEXT_DAT_REM_TIME = "NEXT_DAT_REM_TIME";
    public static final String HIDE_PASSWORD = "HidePassword";

    public static final String NAL_NOT_ME = "not_me";
    public static final String BAS_AUTH = "auth";
    public static final String BAS_REG = "reg";
    public static final String API_PROVIDER_NSE = "nse";
    public static final String APP_NAME = "appName";

    public static final String YES_BUTTON_CARD_ID = "Yes_its_me";
    public static final String NOTIFICATION_TYPE = "notification_type";
    public static final String NOTIFICATION_ALLOWED = "NOTIFICATION_ALLOWED";
    public static final String NO_BUTTON_CARD_ID = "Nope_not_me";
    public static final String NO_BUTTON_VARIANT_ID = "Nope_not_me_v1";


    /**
     * LOG_USER_ID enters the masked-key set by reference, but "password", "imei", "imsi" and
     * "msisdn" are written there as literals, so editing LOG_PASSWORD, LOG_IMEI, LOG_IMSI or
     * LOG_MSISDN does not change that set.
     */
    public static final String LOG_USER_ID = "user_id";
    public static final String LOG_MSISDN = "msisdn";
    public static final String LOG_LOGIN_ID = "loginId";
    public static final String LOG_IMSI = "imsi";
    public static final String LOG_IMEI = "imei";
    public static final String LOG_PASSWORD = "password";
    public static final String IS_INFO_SENT_PUSH = "IS_INFO_SENT_PUSH";
    public static final String FLOW_COMPONENT = "flowComponent";
    /**
     * An https URL with host only, no port or path.
     */
    public static final String LOCAL_HOST_URL = "https://localhost";
    public static final String CHANGE_PASSWORD_CLOSE = "Close";
    public static final String CHANGE_PASSWORD_ACTION_CLOSE = "close";
    public static final String COMPONENT = "componentName";
    public static final String CARRIER_PRIVILEGES = "CARRIER_PRIVILEGES";
    public static final String AUTH_CODE = "AUTH_CODE";

    public static final String MICRO_SERVICE_ENV = "microServiceEnv";

    public static final String FAILURE_REASON = "failureReason";
    public static final String AUTH_PARAMS = "authParams";
    public static final String PMS = "pms";
    public static final String BAS = "bas";
    /**
     * 24 × 60 × 60 = 86,400, one day if read as seconds; it is 1000 times smaller than
     * DAY_TO_MILLISECONDS, so mixing the two gives a wrong unit.
     */
    public static final long DEFAULT_POP_EXPIRY_TIME = 86400;
    /**
     * The three push-notification values are 0, 1 and 2 and are all distinct, so each can be
     * compared with ==.
     */
    public static final int DEFAULT_PUSH_NOTIFICATION = 0;
    public static final int SUCCESS_PUSH_NOTIFICATION = 1;
    public static final int FAILURE_PUSH_NOTIFICATION = 2;
    public static final String TEST_DEBUG_FLOW = "test_debug";
    public static final String FALLBACK_RESPONSE = "responseDataJSON";
    public static final String WAF_HEADER = "asdkReqId";
    /**
     * Carries its charset, so comparing it with a bare "application/json" by equality fails.
     */
    public static final String CONTENT_TYPE_VALUE = "application/json; charset=utf-8";
    public static final String ACCEPT_CONTENT_TYPE_KEY = "Accept";
    public static final String ACCEPT_LANGUAGE_KEY = "accept-language";
    public static final String EMPTY = "";
    /**
     * Differs from ACCESS_TOKEN_FLOW ("access_token") in case and spacing.
     */
    public static final String ACESS_TOKEN = "Access Token";
    /*
     * Biometric action tracking strings
     * ------------------------------------------------------------------------------------------
     */

    public static final String BIO_AUTHENTICATION = "Bio Auth";
    public static final String BIO_REGISTRATION = "Bio Reg";

    public static final String NATIVE_VERIFY_PIN = "VerifyMyPin";

    public static final String BIO_AUTH_EVENT_TOUCH_ID = "Fingerprint_Authentication";
    public static final String NATIVE_PIN_1FA = "NativePin1FA";
    public static final String NATIVE_PIN_CARE = "NativePinCare";
    public static final String NATIVE_PIN_1FA_SUCCESS = "NativePin1FASuccess";
    public static final String NATIVE_PIN_1FA_FAILURE = "NativePin1FAFailure";
    public static final String NATIVE_PIN_CARE_SUCCESS = "NativePinCareSuccess";
    public static final String NATIVE_PIN_CARE_FAILURE = "NativePinCareFailure";
    public static final String NATIVE_PIN_2FA = "NativePin2FA";
    public static final String NATIVE_PIN_2FA_SUCCESS = "NativePin2FASuccess";
    public static final String NATIVE_PIN_2FA_FAILURE = "NativePin2FAFailure";
    public static final String BIO_PUSH_CONFIRM_1FA = "BioPushConfirmSignIn1FA";
    public static final String BIO_PUSH_CONFIRM_CARE = "BioPushConfirmSignInCare";
    public static final String BIO_PUSH_CONFIRM_2FA = "BioPushConfirmSignIn2FA";
    public static final String BIO_PUSH_1FA_SUCCESS = "BioPush1FASuccess";
    public static final String BIO_PUSH_1FA_FAILURE = "BioPush1FAFailure";
    public static final String BIO_PUSH_CARE_SUCCESS = "BioPushCareSuccess";
    public static final String BIO_PUSH_CARE_FAILURE = "BioPushCareFailure";
    public static final String BIO_PUSH_2FA_SUCCESS = "BioPush2FASuccess";
    public static final String BIO_PUSH_2FA_FAILURE = "BioPush2FAFailure";
    public static final String BIO_PUSH_FLOW = "bio_push";
    public static final String BIO_PUSH_ELEMENT_LOCATION = "page";


    public static final String DISPLAY_VALUE_SDK_N = "sdk N";
    /*
     * Tracking related strings.
     * ------------------------------------------------------------------------------------------
     */

    public static final String CREATE_TMOID = "CreateTMOID";
    public static final String CREATE_TMOID_EMAIL = "CreateTMOIDWithEmail";
    public static final String CRASH_ACTION_NAME = "tmoid_android_crash";
    public static final String PLATFORM = "platform";
    public static final String CRASH_NAME = "crashName";
    public static final String CRASH_REASON = "crashReason";
    public static final String CRASH_STACKTRACE = "crashCallStackTrace";
    public static final String API_PROVIDER_SSO_CODE = "sso-code";
    public static final String NATIVE_BIO_PUSH = "NativeBioPush";
    /**
     * The quoted 'Z' is printed as a literal letter, not as a zone offset, so the digits follow
     * whatever time zone the formatter is set to; only a formatter set to UTC makes the suffix
     * match the time.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final String API_PROVIDER = "apiProvider";
    public static final String API_REQUEST = "apiRequest";
    public static final String API_START_TIME = "apiStartTime";
    public static final String API_END_TIME = "apiEndTime";
    public static final String API_HTTP_STATUS = "apiHttpStatus";
    /**
     * ACTION_RESPONSE_BODY holds the same "apiResponseBody".
     */
    public static final String API_RESPONSE_BODY = "apiResponseBody";
    /**
     * Despite the name, the value is "LOGIN_ID"; it differs from LOG_USER_ID ("user_id") and is
     * not in the masked-key set.
     */
    public static final String USER_ID = "LOGIN_ID";
    public static final String LOGOUT_ACTION_FLOW = "logout";
    public static final String USER_CLOSE_UI = "close_ui";
    public static final String USER_TERMINATED = "User terminated app";
    public static final String SESSION_NUMBER = "sessionNumber";
    public static final String PIN_VALIDATE = "pin_validate";
    public static final String BIOMETRY_TYPE = "biometryType";
    public static final String PIN = "pin";
    public static final String PUSH_VALIDATE = "push_validate";
    public static final String PUSH_UPDATE = "push_update";
    public static final String GET_PENDING_NOTIFICATIONS_FLOW = "get_pending_notifications";
    public static final String PENDING_NOTIFICATIONS = "pending_notifications";
    public static final String UPDATE_PUSH_DB_FLOW = "update_push_db";
    public static final String PUSH_DB_FLOW = "PUSH_DB_FLOW";
    public static final String USER_PROFILE_FLOW = "user_profile";
    public static final String FIRST_NAME_FLOW = "first_name";
    /*
     * Final Tracking strings.
     * ------------------------------------------------------------------------------------------
     */
    public static final String FLOW = "flow";
    public static final String TRANS_ID = "trans_id";
    public static final String STATUS = "status";
    /**
     * Leading and trailing spaces let it sit between two joined pieces of text without added
     * separators.
     */
    public static final String FAILURE_REASON_TAG = " API returned: ";
    public static final String SSO_TTL_REMAINING = "ssoTtlRemaining";
    public static final String COMPONENT_DEFAULT = "sdk";
    public static final String SESSION_ACTIONS = "sessionActions";
    public static final String TRANS_START_TIME = "transStartTime";
    public static final String TRANS_END_TIME = "transEndTime";
    public static final String ACTION_START_TIME = "actionStartTime";
    public static final String ACTION_RESPONSE_BODY = "apiResponseBody";
    public static final String ACTION_NAME = "actionName";
    public static final String ACTION_VALUE = "actionValue";
    public static final String API_RESPONSE = "response";
    public static final String API_REQUEST_BODY = "requestBody";
    public static final String API_PROVIDER_NAS = "nas";
    /**
     * Same text as RAS.
     */
    public static final String API_PROVIDER_RAS = "ras";
    public static final String API_PROVIDER_SES = "ses";
    public static final String API_PROVIDER_DAS = "das";
    public static final String API_PROVIDER_DAT = "dat";
    public static final String API_PROVIDER_PUSH = "push";
    public static final String ACTIONS_SCREEN_PAGE_ID = "ACTIONS";
    public static final String BIO_REG_EVENT_TOUCH_ID = "Fingerprint_Registration";
    public static final String FACE_REG_EVENT_TOUCH_ID = "Face Id_Registration";
    public static final String FACE_AUTH_EVENT_TOUCH_ID = "Face Id_Authentication";
    public static final String ANALYTICS_STATUS_SUCCESS = "Success";
    public static final String BIO_LOGIN_FLOW = "bioAuth";
    public static final String TMO_DEFAULT_CLIENT_ID = "TMOApp";

    public static final String ACCESS_TOKEN_FLOW = "access_token";
    public static final String API_DAT_INIT_REG = "API_DAT_INIT_REG";
    public static final String API_DAT_TOKEN = "API_DAT_TOKEN";
    public static final String FCM_ID = "FCM_ID";
    public static final String IS_DAT_REM_FAILED = "is_dat_rem_failed";
    public static final String PAGE = "page";
    public static final String PAY_AS_GUEST = "Pay as Guest";
    public static final String PLATFORM_DEFAULT = "android";
    public static final String SETUP_TOUCHID = "Set up fingerprint login?";
    public static final String SET_BIO_ENABLED_FLOW = "set_bio_enabled";
    /**
     * Same value as CODE_200.
     */
    public static final int STATUS_CODE_SUCCESS = 200;
    public static final String STATUS_FAILED = "failed";
    public static final String TRANSACTION_ID = "transId";
    /**
     * "1FA" and "2FA" also appear as parts of the NATIVE_PIN_* and BIO_PUSH_* strings, but those
     * are whole separate constants, not built from these.
     */
    public static final String TYPE_1FA = "1FA";
    public static final String TYPE_2FA = "2FA";
    public static final String UPDATE_PASSWORD_SCREEN_LAUNCH = "update_password_render";
    public static final String USER_MESSAGE = "userMessage";
    public static final String YES_BUTTON_VARIANT_ID = "Yes_its_me_v1";

    /**
     * Static fields are set in textual order, so INSTANCE exists before the Build values and the
     * masked-key set are assigned; the empty constructor reads none of them, but a constructor
     * that did would see null.
     */
    public static final CommonConstants INSTANCE = new CommonConstants();

    /**
     * Empty and private, so INSTANCE is the only object that exists.
     */
    private CommonConstants() {
    }

    /**
     * Build.VERSION.RELEASE and Build.MODEL are not constant expressions, so these two fields are
     * read on the device once at class load instead of being copied into callers.
     */
    public static final String DEVICE_OS_VERSION_DEFAULT = Build.VERSION.RELEASE;
    public static final String DEVICE_MODEL_DEFAULT = Build.MODEL;
    // Keys whose values are masked in remote reports
    public static final Set<String> REM_MASKED_KEYS = SetsKt.setOf("password", "imei", "imsi", "msisdn",
            LOG_USER_ID, LOGIN_ID);

    /**
     * Returns the one shared static set, so the instance getter and REM_MASKED_KEYS give the same
     * object. Kotlin's setOf yields a read-only set that keeps the six entries in the order given,
     * and lookups are case-sensitive: "msisdn" matches, "MSISDN" does not.
     */
    public final Set<String> getRemMaskedKeySet() {
        return REM_MASKED_KEYS;
    }
}
