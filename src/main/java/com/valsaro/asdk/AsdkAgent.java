package com.valsaro.asdk;

import android.app.Activity;
import android.content.Context;

import com.valsaro.commonssdk.models.ASDKRequestConfig;
import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.CustomToolbar;
import com.valsaro.commonssdk.models.SprintUserCallBackData;
import com.valsaro.commonssdk.utils.AppLocale;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.nalactivitysdk.models.NalView;
import com.valsaro.profilesdk.model.ProfileRequest;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;

import operations.AsdkOperation;

/**
 * AsdkAgent interface consist all the methods related to single sdk agent APIs.
 */
public interface AsdkAgent extends AsdkAgentKt {

    /**
     * Api to set the enviroment
     *
     * @param context     - application Context
     * @param environment - Environment Enum
     */
    void setEnvironment(Context context, Environment environment) throws ASDKException;


    /**
     * Api to set the language
     *
     * @param context    - application context
     * @param appLocale  - Enum
     */
    void setAppLanguage(Activity context, AppLocale appLocale) throws ASDKException;

    /**
     * Api to set the user callback data
     *
     * @param sprintData    - the user callback data
     *
     */
    void setSprintData(SprintUserCallBackData sprintData);

    /**
     * a getter accessor to obtain the {@link SprintUserCallBackData} obj
     *
     * @return SprintUserCallBackData - the user callback data
     */
    SprintUserCallBackData getSprintData();


    /**
     * @return - try internally AKA service api's internally.
     */
    boolean canGetAkaDat();

    /**
     * Clear all user cached info, cache, cookies etc
     * Use this stop inner working process and clear cache
     *
     * @param activity  - current activity only use for webview
     * @param onSuccess - If success callback
     * @param onError   - if error ocured callback, will return ASDKError type
     */
    void clearUserInfo(Activity activity, SuccessListener onSuccess, ErrorListener onError);

    /**
     * Clear all user cached info, cache, cookies etc Habdle by webview
     * Use this stop inner working process and clear cache
     *
     * @param activity  - current activity only use for webview
     * @param onSuccess - If success callback
     * @param onError   - if error ocured callback, will return ASDKError type
     */
    void clearUserInfoOnly(Activity activity, SuccessListener onSuccess, ErrorListener onError);

    /**
     * clear cached data like client id
     */
    void clearAppStorage();

    /**
     * Call this method in order to get ciphered DAT token for authentication.
     *
     * @return String
     */
    @Deprecated
    String getCurrentDat();

    /**
     * Call this method in order to get ciphered DAT token for authentication.
     *
     * @param timeOutTime timeout
     * @return String
     */
    @Deprecated
    String getCurrentDat(int timeOutTime);

    /**
     * Returns an operation that delivers the DAT rather than the token string that the deprecated
     * getCurrentDat methods return.
     */
    AsdkOperation getDat();

    /**
     * Get the current AKADAT
     * @throws ASDKException - if no DAT exists with proper exception details
     *
     * @return AKADAT string value to authenticate AKA Requests
     */
    AsdkOperation getAKADAT() throws ASDKException;

    /**
     * @return true if AKA is off
     */
    boolean isAKAOff();

    /**
     * @param akaOff true to turn AKA off
     */
    void setAKAOff(boolean akaOff);


    /**
     * @return - Currently selected DAT Type
     */
    int getDatType();

    /**
     * @param connection                     connection
     * @return response response
     */
    String signGetWithPop(HttpURLConnection connection) throws Exception;

    /**
     * Api will Sign & fetch PoP for HTTP GET Request
     *
     * @param url url
     * @param requestHeaders {@link Map<String, String>} requestHeaders
     * @return response response
     * @throws Exception if api call fails to generate json
     */
    String signGetWithPopWithBase64(String url, Map<String, String> requestHeaders) throws Exception;

    /**
     * Api will Sign & fetch PoP for HTTP GET Request
     *
     * @param connection connection
     * @param includeMethod whether the HTTP method is part of the signed headers
     * @return response response
     * @throws Exception if api call fails to generate json
     */
    String signGetWithPopWithBase64(HttpURLConnection connection, boolean includeMethod) throws Exception;

    /**
     * Api will Sign & fetch PoP for HTTP GET Request
     *
     * @param connection connection
     * @return response response
     * @throws Exception if api call fails to generate json
     */
    String signGetWithPopWithBase64(HttpURLConnection connection) throws Exception;

    /**
     * Api will Sign & fetch PoP for HTTP GET Request
     *
     * @param url url
     * @param requestHeaders requestHeaders
     * @param includeMethod whether the HTTP method is part of the signed headers
     * @return response response
     * @throws Exception if api call fails to generate json
     */
    String signGetWithPopWithBase64(String url, Map<String, String> requestHeaders, boolean includeMethod) throws Exception;

    /**
     * Api will Sign & fetch PoP for HTTP POST Request
     *
     * @param connection                     connection
     * @param requestBody                    requestBody
     * @return response
     */
    String signPostWithPop(HttpURLConnection connection, String requestBody) throws Exception;

    /**
     * Api will Sign & fetch PoP for HTTP POST Request
     *
     * @param connection connection
     * @param requestBody requestBody
     * @return response
     * @throws Exception if api call fails to generate json
     */
    String signPostWithPopWithBase64(HttpURLConnection connection, String requestBody) throws Exception;

    /**
     * Api will Sign & fetch PoP for HTTP POST Request
     *
     * @param requestHeaders requestHeaders
     * @param requestBody requestBody
     * @return response
     */
    String signPostWithPopWithBase64(Map<String, String> requestHeaders, String requestBody) throws Exception;

    /**
     * Api will Sign & fetch PoP for HTTP POST Request
     *
     * @param connection connection
     * @param requestBody requestBody
     * @param includeMethod whether the HTTP method is part of the signed headers
     * @return response
     * @throws Exception if api call fails to generate json
     */
    String signPostWithPopWithBase64(HttpURLConnection connection, String requestBody, boolean includeMethod)
            throws Exception;

    /**
     * Signs a POST built from headers and body alone, with no connection or URL;
     * includeMethod selects whether the HTTP method is part of the signed headers, as in the other
     * overloads.
     */
    String signPostWithPopWithBase64(Map<String, String> requestHeaders, String requestBody, boolean includeMethod) throws Exception;

    /**
     * PUT counterpart of the header-based POST signing method, with the same includeMethod
     * switch.
     */
    String signPutWithPopWithBase64(Map<String, String> requestHeaders, String requestBody, boolean includeMethod) throws Exception;

    /**
     * Signs a DELETE request; this overload takes the headers first and the request body second.
     */
    String signDeleteWithPopWithBase64(Map<String, String> requestHeaders, String requestBody, boolean includeMethod) throws Exception;

    /**
     * Same DELETE signing with the argument order reversed; both overloads exist, so swapping the
     * arguments silently selects the other overload.
     */
    String signDeleteWithPopWithBase64(String url, Map<String, String> requestHeaders, boolean includeMethod) throws Exception;

    /**
     * This method returns the current accesstokenResponse data.
     *
     * @return AccesstokenResponse
     */
    AccessToken getCurrentAccessToken() throws ASDKException;

    /**
     * Reports whether the DAT has been refreshed, as opposed to whether it has expired, which
     * isDatExpired reports.
     */
    boolean isDatRefreshed();

    /**
     * customize toolbar to provide a color combination for all three colors: foreground, background,
     * background for app name. Each color must be in ARGB format. A null entry will result in the
     * default value.
     *
     * @param customToolbar
     */
    void customizeToolbar(CustomToolbar customToolbar);

    /**
     * @param value -> true if we want to show biometric authentication after logout
     */
    void showBioAuthenticationAfterLogout(boolean value);

    /**
     * this Method is used in No-Cookie Case, when we do not want to show close button(after entering credentials).
     *
     * @param isVisible -> true if we want to show the Close Icon
     *                    if false, will be hidden
     */
    void showCloseButtonOnWebflow(boolean isVisible);

    /**
     * this Method is used in No-Cookie Case, when we do not want to show
     * close button(after entering credentials).
     */
    void showCloseButtonOnWebflow(boolean isVisible, int backgroundColor, int closeIconDrawableId);

    /**
     * method to manage the Push Token and send the push token to the User
     * @param oldPushToken - old token for remove
     * @param pushTokenFeatureType - notification registration feature type(Login/Signup/Other)
     * @param clientId
     * @param fcmSenderId
     * @param appVersion -> app version
     * @throws ASDKException
     * @return -> true if push notification is successful
     * false if push notification is failed
     */
    boolean managePushToken(String oldPushToken, int pushTokenFeatureType, String clientId, String fcmSenderId, String appVersion) throws ASDKException;

    /**
     * method to update the client ID
     *
     * @param context - application context
     * @param clientId - new clientId needed to change
     * @throws ASDKException
     */
    void updateClientID(Context context, String clientId) throws ASDKException;



    /**
     * @return -> true if the spinner is hidden
     */
    boolean isSpinnerGone();

      /**
     *
     * Call this API to get the User Profile Details
     *
     * @param context - application context
     * @param accessToken ValidAccess Token
     * @return ProfileOperation
     */
   AsdkOperation getProfileDetails(Context context, String accessToken, String profileId);

    /**
     * @return -> true if the Sprint configuration is set
     */
    boolean isSprintConfig();

    /**
     * @return - true if the DAT is expired
     */
    boolean isDatExpired();

    /**
     * @return - true if the access token is expired
     */
    boolean isAccessTokenExpired();

    /**
     * @param hint -> edittext hint with configuration
     */
    void setTextHintConfig(boolean hint);

    /**
     * @return -> true for a not-me user
     */
    boolean isNotMeUser();

    /**
     * @return -> true if Biometric is compatible
     */
    boolean isBioCapable();

    /**
     * @return -> true if Biometric is enrolled
     */
    boolean isBioEnrolled();

    /**
     * @return -> true if reg requests success
     */
    boolean isBioRegistered();

    /**
     * @return -> true if Biometric is enabled
     */
    boolean isBioEnabled();

    /**
     * @param biometricSwitch -> true to enable Biometric
     */
    void setBioEnabled(boolean biometricSwitch);

    /**
     * @param lifeCycleEvents -> true to enable life cycle events
     */
    void setLifeCycleEventsEnable(boolean lifeCycleEvents);

    /**
     * @param progressSpinner -> remove the progress spinner
     */
    void setRemoveProgressSpinner(boolean progressSpinner);

    /**
     * @param enableOptionalMsisdn -> is optional msidn enabled in msisdn screen?
     */
    void setOptionalMsisdn(boolean enableOptionalMsisdn);

    /**
     * @return -> check if optional msisdn
     */
    boolean isOptionalMsisdn();

    /**
     * @return -> setProgressSpinnerBackgroundClear
     */
    boolean isProgressSpinnerBackgroundClear();

    /**
     * @param enable -> setProgressSpinnerBackgroundClear if true spinner will load cleared background
     */
    void setProgressSpinnerBackgroundClear(boolean enable);

    /**
     * @return -> returns a boolean weather a push notifications have been enabled for the current
     * user.
     */
    boolean isPushNotificationEnabled();

    /**
     * Use to hide this for SSO cases when dispalyType is not DisplayType. STANDAR
     *
     * @param displayType
     */
    void setDisplayType(String displayType);

    /**
     * Use to set the DAT refresh
     *
     * @param shouldDatRefresh
     */
    void setDatRefresh(boolean shouldDatRefresh);

    /**
     * Returns nothing; any result of the profile URL lookup is delivered outside this call.
     */
    void getEUIProfileAppURL(Activity activity, String token, String mlid, Map<String, String> oauthParams);

    /**
     * Bio Authenticate  operation
     * @param activity Current activity context
     * @return - the authenticate operation
     */
    AsdkOperation authenticateBio(Activity activity, Map<String, String> params) throws ASDKException;

    /**
     * Request for generating authcode
     * @param context Current context
     * @return new authcode if success else error code
     */
    AsdkOperation requestAuthCode(Context context, Map<String, String> additionalParams);

    /**
     * Bio Register Bio operation
     * @param activity Current activity context
     * @return - the register operation
     */
    AsdkOperation registerBio(Activity activity, Map<String, String> params) throws ASDKException;

    /**
     * API to Link ALines
     * @param context Current context
     * @param params - request params
     * @return - last step of flow with activity request code
     */
    AsdkOperation linkALine(Context context, Map<String, String> params);

    /**
     * API to request an access token
     * @param context Current context
     * @param requestParam - request param
     * @return - last step of flow with activity request code
     */
    AsdkOperation requestAccessToken(Context context, Map<String, String> requestParam);

    /**
     * Sets the NAL override
     *
     *  @param nalView {@link NalView} vhost
     *
     */
    void setNalOverride(NalView nalView);

    /**
     * Access token request for email sign up, carrying an existing access token alongside the URL
     * builder parameters.
     */
    AsdkOperation requestAccessTokenEmailSignUp(Context context, Map<String, String> urlBuilerParams, String accessToken);

    /**
     * Requests an access token silently
     *
     * @param context        Current context
     * @param additionalParams -
     */
    AsdkOperation requestSilentAccessToken(Context context, Map<String, String> additionalParams) throws ASDKException;

    /**
     * API to logout user
     */
    AsdkOperation logout(Map<String, String> requestParams);

    /**
     * Requests an access token for sign up
     */
    AsdkOperation requestAccessTokenSignUp(Context context, Map<String, String> requestParams, String tmoIdAccessToken);

    /**
     * Throws an ASDKException instead of returning a value when no user id can be produced.
     */
    String getUserId() throws ASDKException;

    /**
     * zoneOffSet is sent only when offsetNeedToSend is true; both are boxed types, so either may
     * be null.
     */
    AsdkOperation requestAccessTokenWithOffset(Context context, Map<String, String> requestParams, Long zoneOffSet, Boolean offsetNeedToSend);

    /**
     * Call this API to update the user Profile Details
     *
     * @param profileRequest - the profile request
     */
    AsdkOperation updateProfile(ProfileRequest profileRequest);

    /**
     * Network enriched variant of the DAT request, returned as an operation.
     */
    AsdkOperation getNetworkEnrichedDAT() throws ASDKException;

    /**
     * Returns the AKA token directly as a string, unlike getAKADAT, which returns an operation.
     */
    String getAkaToken() throws ASDKException;

    /**
     * Deprecated together with the other string-returning DAT calls.
     */
    @Deprecated
    boolean canGetEnrichedDat();

    /**
     * Silent DAT request, with no user interface shown.
     */
    AsdkOperation getDatSilent() throws ASDKException;

    /**
     * Silent DAT request that also applies a timeout.
     */
    AsdkOperation getDatSilentWithTimeOut() throws ASDKException;

    /**
     * RequestAccessTokenWith2FA operation
     *  @param params The params for operation
     *  @param authType type of auth required for 2FA
     *  @param context Current context
     */
    AsdkOperation requestAccessTokenWith2FA(Context context, Map<String, String> params, String authType) throws ASDKException;
    /**
     * Overload without authType; which second factor it uses is decided by the implementation.
     */
    AsdkOperation requestAccessTokenWith2FA(Context context, Map<String, String> params) throws ASDKException;

    /**
     * Returns nothing; the session instance token is stored or delivered elsewhere.
     */
    void getSessionInstanceToken();

    /**
     * Biometric authentication that yields an auth code instead of a token.
     */
    AsdkOperation authenticateBioAuthCode(Activity activity, Map<String, String> params) throws ASDKException;

    /**
     * Biometric registration that yields an auth code.
     */
    AsdkOperation registerBioAuthCode(Activity activity, Map<String, String> params) throws ASDKException;

    /**
     * Removes the biometric registration for the current user.
     */
    AsdkOperation deRegisterBio(Activity activity, Map<String, String> params) throws ASDKException;

    /**
     * Throws an ASDKException instead of returning null when no expiry is available.
     */
    Date getDatExpiry() throws ASDKException;

    /**
     * Tears down the agent; later calls on this instance should not be expected to work.
     */
    void destroyAgent();

    /**
     * Auth code request driven by a request config object instead of a parameter map.
     */
    AsdkOperation requestAuthCode(Context context, ASDKRequestConfig requestConfig);

    /**
     * Callback with no payload, used by the clear-user-info calls.
     */
    interface SuccessListener {
        void onSuccess();
    }

    /**
     * Receives the ASDKException when a clear-user-info call fails.
     */
    interface ErrorListener {
        void onError(ASDKException error);
    }

}
