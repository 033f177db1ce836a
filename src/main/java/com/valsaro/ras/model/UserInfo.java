/*
 * Holds the signed-in user's profile as one process-wide instance. First name and the two bio
 * flags are kept in RasPrefs, keep-me-logged-in is read from RunTimeVariables, and the remaining
 * values live in public fields. populateUserInfoFromRasUserInfo copies RasUserInfo into the
 * instance. The parcel form writes all fourteen values but restores only the field-backed ones.
 * getCurrentAccessToken and getCurrentAuthCode parse stored JSON and reject missing or expired
 * sessions.
 */
package com.valsaro.ras.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.AuthCode;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.sdk.models.RasUserInfo;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.tmoidentity.R;

/**
 * Model class to capture all the details of the logged in user
 */
public class UserInfo implements Parcelable {

    /**
     * Created by either getInstance overload and cleared by onDestroy.
     */
    public static UserInfo instance;
    /**
     * Static and reassigned by every constructor, including the Parcel one, so each new UserInfo
     * rebinds the shared store. onDestroy sets it to null until the next construction.
     */
    public static RasPrefs prefs;
    /**
     * Written by keepMeLoggedIn and used by toString and the parcel. The isKeepMeLoggedIn() method
     * does not read this field; it reads RunTimeVariables.
     */
    public boolean isKeepMeLoggedIn;
    public String userId;
    public String clientId;
    public boolean isPrimaryUser;
    public String transId;
    public boolean isNeedsBioChangedEmail;
    public boolean isBioUpdateEmail;
    public String msisdn;
    public String email;
    public String displayType;
    public boolean isLogoutFlag;

    /**
     * Rebuilds instances from a parcel through the Parcel constructor. Those are separate objects
     * from the singleton, although they still rebind prefs.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    public UserInfo() {
        prefs = RasPrefs.getInstance();
    }

    /**
     * The context argument is not used; this behaves like the no-argument overload.
     */
    public static synchronized UserInfo getInstance(Context context)
            throws ASDKException {
        if (instance == null)
            instance = new UserInfo();
        return instance;
    }

    /**
     * Creates the instance lazily under the class lock; later calls return the same object until
     * onDestroy clears it.
     */
    public static synchronized UserInfo getInstance() throws ASDKException {
        if (instance == null) {
            AsdkContextProvider.Companion companion = AsdkContextProvider.Companion;
            instance = new UserInfo();
        }
        return instance;
    }

    /**
     * Call to create the user info model using RAS User Info object
     */
    public static synchronized void populateUserInfoFromRasUserInfo() {
        try {
            // The prefs-backed writes run first: first name, then the bio flags. An ASDKException
            // from any call jumps to the catch, so fields later in the chain keep their old
            // values. For example, if writing the first name throws, userId, email and the rest
            // are not copied.
            UserInfo userInfo = UserInfo.getInstance()
                    .firstName(RasUserInfo.INSTANCE.getFirstName())
                    .isBioEnabled(RasUserInfo.INSTANCE.isBioEnabled())
                    .isBioRegistered(RasUserInfo.INSTANCE.isBioRegistered())
                    .keepMeLoggedIn(RasUserInfo.INSTANCE.isKeepMeLoggedIn())
                    .userId(RasUserInfo.INSTANCE.getUserId())
                    .clientId(RasUserInfo.INSTANCE.getClientId())
                    .isPrimaryUser(RasUserInfo.INSTANCE.isPrimaryUser())
                    .transId(RasUserInfo.INSTANCE.getTransId());
            // These void setters take Boolean and cannot be chained, so each one is a separate
            // statement.
            userInfo.isNeedsBioChangedEmail(
                    RasUserInfo.INSTANCE.isNeedsBioChangedEmail());
            userInfo.msisdn(RasUserInfo.INSTANCE.getMsisdn())
                    .email(RasUserInfo.INSTANCE.getEmail());
            userInfo.isBioUpdateEmail(RasUserInfo.INSTANCE.isBioUpdateEmail());
            userInfo.displayType(RasUserInfo.INSTANCE.getDisplayType());
            userInfo.isLogoutFlag(RasUserInfo.INSTANCE.isLogoutFlag());
        } catch (ASDKException e) {
            AsdkLog.e(e);
        }
    }

    public boolean isPrimaryUser() {
        return isPrimaryUser;
    }

    public UserInfo isPrimaryUser(boolean isPrimaryUser) {
        this.isPrimaryUser = isPrimaryUser;
        return this;
    }

    /**
     * A null first name leaves the previously stored value in place instead of clearing it.
     */
    public UserInfo firstName(String firstName) throws ASDKException {
        if (firstName != null)
            prefs.writeString("com.valsaro.firstName", firstName);
        return this;
    }

    public String getFirstName() throws ASDKException {
        return prefs.readString("com.valsaro.firstName", null);
    }

    public boolean isBioEnabled() {
        // Unset prefs give true.
        return prefs.readBoolean("com.valsaro.rassdk.isBasEnabled", true);
    }

    public UserInfo isBioEnabled(boolean isBioEnabled) throws ASDKException {
        prefs.writeBoolean("com.valsaro.rassdk.isBasEnabled", isBioEnabled);
        return this;
    }

    /**
     * Reads the stored bio registration flag and syncs it to {@link RunTimeVariables}.
     */
    public boolean isBioRegistered() {
        // Reading has a side effect: it pushes the stored value into RunTimeVariables. toString
        // and writeToParcel call it too.
        boolean isBioRegistered = prefs.readBoolean(
                "com.valsaro.rassdk.isbasregistered", false);
        RunTimeVariables.getInstance().setBioRegistered(isBioRegistered);
        return isBioRegistered;
    }

    public UserInfo isBioRegistered(boolean isBioRegistered) throws ASDKException {
        // RunTimeVariables is updated before prefs, so if the prefs write throws, the runtime
        // value has already changed.
        RunTimeVariables.getInstance().setBioRegistered(isBioRegistered);
        prefs.writeBoolean("com.valsaro.rassdk.isbasregistered", isBioRegistered);
        return this;
    }


    /**
     * Returns the runtime value, which can differ from the isKeepMeLoggedIn field set through
     * keepMeLoggedIn.
     */
    public boolean isKeepMeLoggedIn() {
        return RunTimeVariables.getInstance().isKeepMeLogin();
    }

    public UserInfo keepMeLoggedIn(boolean isKeepMeLoggedIn) {
        this.isKeepMeLoggedIn = isKeepMeLoggedIn;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public UserInfo userId(String userId) {
        this.userId = userId;
        return this;
    }

    public UserInfo clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public UserInfo transId(String transId) {
        this.transId = transId;
        return this;
    }

    public String getTransId() {
        return transId;
    }

    public boolean isNeedsBioChangedEmail() {
        return isNeedsBioChangedEmail;
    }

    public UserInfo needsBioChangedEmail(boolean isNeedsBioChangedEmail) {
        this.isNeedsBioChangedEmail = isNeedsBioChangedEmail;
        return this;
    }

    public boolean isBioUpdateEmail() {
        return isBioUpdateEmail;
    }

    public UserInfo bioUpdateEmail(boolean isBioUpdateEmail) {
        this.isBioUpdateEmail = isBioUpdateEmail;
        return this;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public UserInfo msisdn(String msisdn) {
        this.msisdn = msisdn;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public UserInfo email(String email) {
        this.email = email;
        return this;
    }

    public String getDisplayType() {
        return displayType;
    }

    public UserInfo displayType(String displayType) {
        this.displayType = displayType;
        return this;
    }

    public boolean isLogoutFlag() {
        return isLogoutFlag;
    }

    public UserInfo logoutFlag(boolean isLogoutFlag) {
        this.isLogoutFlag = isLogoutFlag;
        return this;
    }

    /**
     * Clears both statics, so the next getInstance builds a new object with empty fields and
     * fetches RasPrefs again.
     */
    public void onDestroy() {
        prefs = null;
        instance = null;
    }

    @Override
    public String toString() {
        // getFirstName can throw ASDKException. Any exception is logged and the fallback text
        // below is returned. The isBioRegistered call here also syncs RunTimeVariables.
        try {
            return "UserInfo{" +
                    "firstName='" + getFirstName() + '\'' +
                    ", isBioEnabled=" + isBioEnabled() +
                    ", isBioRegistered=" + isBioRegistered() +
                    ", keepMeLoggedIn=" + isKeepMeLoggedIn +
                    ", userId='" + userId + '\'' +
                    ", clientId='" + clientId + '\'' +
                    ", isPrimaryUser=" + isPrimaryUser +
                    ", transId='" + transId + '\'' +
                    ", needsBioChangedEmail=" + isNeedsBioChangedEmail +
                    ", bioUpdateEmail=" + isBioUpdateEmail +
                    ", msisdn='" + msisdn + '\'' +
                    ", email='" + email + '\'' +
                    ", displayType='" + displayType + '\'' +
                    ", logoutFlag=" + isLogoutFlag +
                    '}';
        } catch (Exception e) {
            AsdkLog.e(e);
        }
        return "Really should never happen";
    }

    public UserInfo(Parcel in) {
        // First name and the bio flags are kept in prefs, so their parcel values are skipped.
        in.readString();
        in.readByte();
        in.readByte();
        // Reads must follow writeToParcel's order exactly: first name and the two bio bytes come
        // first and are consumed above. Any nonzero byte counts as true.
        keepMeLoggedIn(in.readByte() != 0)
                .userId(in.readString())
                .clientId(in.readString())
                .isPrimaryUser(in.readByte() != 0)
                .transId(in.readString())
                .needsBioChangedEmail(in.readByte() != 0)
                .bioUpdateEmail(in.readByte() != 0)
                .msisdn(in.readString())
                .email(in.readString())
                .displayType(in.readString())
                .logoutFlag(in.readByte() != 0);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order defines the parcel layout the Parcel constructor reads. If getFirstName
        // throws, the catch logs it and none of the later values are written.
        try {
            dest.writeString(this.getFirstName());
            dest.writeByte((byte) (this.isBioEnabled() ? 1 : 0));
            dest.writeByte((byte) (this.isBioRegistered() ? 1 : 0));
            dest.writeByte((byte) (this.isKeepMeLoggedIn ? 1 : 0));
            dest.writeString(this.userId);
            dest.writeString(this.clientId);
            dest.writeByte((byte) (this.isPrimaryUser ? 1 : 0));
            dest.writeString(this.transId);
            dest.writeByte((byte) (this.isNeedsBioChangedEmail ? 1 : 0));
            dest.writeByte((byte) (this.isBioUpdateEmail ? 1 : 0));
            dest.writeString(this.msisdn);
            dest.writeString(this.email);
            dest.writeString(this.displayType);
            dest.writeByte((byte) (this.isLogoutFlag ? 1 : 0));
        } catch (ASDKException e) {
            AsdkLog.e(e);
        }
    }

    /**
     * Void Boolean variant used by populateUserInfoFromRasUserInfo, which cannot chain it; the
     * value is unboxed into the primitive field.
     */
    public void isLogoutFlag(Boolean logoutFlag) {
        this.isLogoutFlag = logoutFlag;
    }

    public void isBioUpdateEmail(Boolean bioUpdateEmail) {
        this.isBioUpdateEmail = bioUpdateEmail;
    }

    public void isNeedsBioChangedEmail(Boolean needsBioChangedEmail) {
        this.isNeedsBioChangedEmail = needsBioChangedEmail;
    }

    /**
     * Retrieves the active access token
     *
     * @return returns {@link AccessToken}
     * @throws ASDKException
     */
    public AccessToken getCurrentAccessToken() throws ASDKException {
        // A null or empty stored string throws NO_SESSION with the "not initialized" message.
        // Otherwise the JSON is parsed and its SSO session id and TTL are checked; an invalid
        // session throws NO_SESSION with the "expired" message. Message text comes from
        // AsdkContextProvider.context.
        String accessTokenJson = prefs.readString(
                "com.valsaro.rassdk.accesstoken", null);
        if (accessTokenJson == null || accessTokenJson.isEmpty()) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_SESSION
                    , AsdkContextProvider.context.getResources().getString(R.string.no_session_initialized));
        }
        AccessToken accessToken = AccessToken.fromJson(accessTokenJson);
        if (!com.valsaro.ras.utils.Utility.isSessionValid(accessToken.getSsoSessionId(), accessToken.getSsoSessionTtl())) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_SESSION,
                    AsdkContextProvider.context.getResources().getString(R.string.session_expired_invalid));
        }
        return accessToken;
    }


    /**
     * Retrieves the active authcode.
     *
     * @return returns {@link AuthCode} model
     * @throws ASDKException
     */
    public AuthCode getCurrentAuthCode() throws ASDKException {
        // Follows the same steps as getCurrentAccessToken but reads the auth code key and parses
        // an AuthCode.
        String authCodeJson = prefs.readString("com.valsaro.rassdk.authcode", null);
        if (authCodeJson == null || authCodeJson.isEmpty()) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_SESSION
                    , AsdkContextProvider.context.getResources().getString(R.string.no_session_initialized));
        }
        AuthCode authCode = AuthCode.fromJson(authCodeJson);
        if (!com.valsaro.ras.utils.Utility.isSessionValid(authCode.getSsoSessionId(), authCode.getSsoSessionTtl())) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_SESSION,
                    AsdkContextProvider.context.getResources().getString(R.string.session_expired_invalid));
        }
        return authCode;
    }
}
