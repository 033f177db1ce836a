package com.valsaro.datsdk.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.ntp.NetworkUtils;
import com.valsaro.commonssdk.ntp.TimeManagerRepo;
import com.valsaro.commonssdk.utils.AsdkDateUtils;
import com.valsaro.commonssdk.utils.DeviceUtils;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.popsigning.CryptoUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for reading, classifying, timing and storing DAT JWTs. Type codes are 1 legacy, 2
 * enriched, 3 AKA and 0 none; getDatType, storeDatTokenByType and getDatTypeString must agree on
 * them.
 */
public class DatUtils {
    public static final String APP_VERSION = "app_version";
    public static final String DEVICE_ID = "device_id";
    public static final String MODEL = "model";
    public static final String OS = "os";
    public static final String OS_VERSION = "os_version";
    public static final String SDK_VERSION = "sdk_version";

    /**
     * An enriched DAT is attempted only when the SIM and operator checks pass and the mobile
     * network is connected.
     */
    public static boolean canGetEnrichedDat(Context context) {
        return getActiveTMobileNetwork(context) && checkMobileNetworkStatus(context);
    }

    public static boolean checkMobileNetworkStatus(Context context) {
        if (context != null) {
            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conManager != null) {
                // Only network type 0 (mobile) is checked, so Wi-Fi connectivity alone returns
                // false.
                NetworkInfo activeNetwork = conManager.getNetworkInfo(0);
                if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public static void clearAllDats(Context context) {
        DATPrefs.getInstance().clearAllDats();
    }

    public static Date convertToGMT(Date time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return cal.getTime();
    }

    /**
     * An ASDKException wrapped one level deep is unwrapped. Anything else is rebuilt from its
     * class name and message, so the original stack is not carried over.
     */
    public static ASDKException getASDKExceptionFromThrowable(Throwable throwable) {
        if (throwable instanceof ASDKException) {
            return (ASDKException) throwable;
        }
        if (throwable.getCause() instanceof ASDKException) {
            return (ASDKException) throwable.getCause();
        }
        return new ASDKException(throwable.getClass().getSimpleName(), throwable.getMessage());
    }

    public static boolean getActiveTMobileNetwork(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM state 5 is SIM_STATE_READY
        return telManager.getSimState() == 5 && isCarrierTMobile(context) && Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
    }

    /**
     * Returns the seconds left until expiry, negative once expired. It returns 0 when the token
     * has no expiry or no time is available, which callers cannot tell apart from "expires now".
     * Example: expiry 7200 s after the current time gives 7200.
     */
    public static long getDATTimeDifference(String jwt) throws ASDKException {
        long currNtpTime = NetworkTime.getInstance().getSystemOrCachedTime();
        Date expiryDate = getDatExpirationDate(jwt);
        long differenceInSeconds = 0;
        if (expiryDate != null && currNtpTime > 0) {
            Date convertedClicked = convertToGMT(new Date(currNtpTime));
            // setTimeZone does not change a Date's instant, so this is the plain millisecond
            // difference divided by 1000.
            differenceInSeconds = (convertToGMT(expiryDate).getTime() - convertedClicked.getTime()) / 1000;
            AsdkLog.d("TTL Difference in seconds: " + differenceInSeconds + "sec");
            AsdkLog.d("TTL: %s", secondsToHours(differenceInSeconds));
        }
        return differenceInSeconds;
    }

    /**
     * Returns null for a null or empty token. Parse or JSON errors become a system exception
     * instead.
     */
    public static Date getDatExpirationDate(String jwt) throws ASDKException {
        if (jwt != null && !jwt.isEmpty()) {
            try {
                CryptoUtils.JWT token = new CryptoUtils.JWT(jwt);
                token.parse();
                String payloadjson = token.getPayloadString();
                JSONObject payload = new JSONObject(payloadjson);
                // exp is epoch seconds, stored as a string or number; for example 1000 becomes a
                // Date at 1000000 ms.
                long expiry = Long.valueOf(payload.getString("exp")).longValue();
                Date exp = new Date(1000 * expiry);
                return exp;
            } catch (MediaCodec.CryptoException | JSONException e) {
                Exception exception = e;
                AsdkLog.e(exception, "got exception in getExpiry", new Object[0]);
                throw ExceptionHandler.getInstance().getSystemException(exception, exception.getMessage());
            }
        }
        return null;
    }

    // Returns 1 for a legacy DAT, 2 for an enriched DAT, 3 for an AKA DAT and 0 otherwise.
    public static int getDatType(String jwt) {
        String deviceId;
        if (jwt != null && !jwt.isEmpty()) {
            try {
                CryptoUtils.JWT token = new CryptoUtils.JWT(jwt);
                token.parse();
                String payloadjson = token.getPayloadString();
                JSONObject payload = new JSONObject(payloadjson);
                // aud equal to "UNKNOWN" is treated as missing. It only affects the log message
                // below, not the returned type.
                if (payload.has("aud")) {
                    deviceId = payload.getString("aud");
                    if (deviceId != null && !deviceId.isEmpty() && deviceId.equals("UNKNOWN")) {
                        deviceId = null;
                    }
                } else {
                    deviceId = null;
                }
                if (deviceId != null && !deviceId.isEmpty()) {
                    AsdkLog.d("dat comes from push");
                } else {
                    AsdkLog.d("dat comes from api call");
                }
                JSONObject subscriber_identity = payload.getJSONObject("network");
                // A token without a network msisdn is legacy. A missing network object makes
                // getJSONObject throw, which is caught and gives 0.
                if (subscriber_identity == null || !subscriber_identity.has("msisdn") || subscriber_identity.getString("msisdn") == null || subscriber_identity.getString("msisdn").isEmpty()) {
                    return 1;
                }
                String msisdn = null;
                String imei = null;
                String imsi = null;
                if (payload.has("network")) {
                    JSONObject subsIdentity = payload.getJSONObject("network");
                    if (subsIdentity.has("msisdn")) {
                        msisdn = subsIdentity.getString("msisdn");
                        if (msisdn != null && !msisdn.isEmpty() && msisdn.equals("UNKNOWN")) {
                            msisdn = null;
                        }
                    }
                    if (subsIdentity.has("imei")) {
                        imei = subsIdentity.getString("imei");
                        if (imei != null && !imei.isEmpty() && imei.equals("UNKNOWN")) {
                            imei = null;
                        }
                    }
                    if (subsIdentity.has("imsi")) {
                        imsi = subsIdentity.getString("imsi");
                        if (imsi != null && !imsi.isEmpty() && imsi.equals("UNKNOWN")) {
                            imsi = null;
                        }
                    }
                }
                // The check order matters: msisdn, imei and imsi together mean enriched, and the
                // weaker AKA test must come after it. "UNKNOWN" values count as absent, so msisdn
                // and imsi with imei "UNKNOWN" gives 3.
                if (msisdn != null && !msisdn.isEmpty() && imei != null && !imei.isEmpty() && imsi != null && !imsi.isEmpty()) {
                    return 2;
                }
                if (msisdn != null && !msisdn.isEmpty() && imsi != null && !imsi.isEmpty()) {
                    return 3;
                }
            } catch (Exception exception) {
                AsdkLog.e(exception, "got exception in get dat type", new Object[0]);
            }
        }
        return 0;
    }

    public static String getDatTypeString(String jwt) {
        return getDatTypeString(getDatType(jwt));
    }

    /**
     * Returns "" when the app lacks preinstall status or carrier privileges, or when the read is
     * denied. On API 26+ getImei is used.
     */
    public static String getDeviceId(Context context) {
        if (DeviceUtils.isAppPreInstalled() || DeviceUtils.hasCarrierPrivileges(context)) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return telephonyManager.getImei();
                }
                return telephonyManager.getDeviceId();
            } catch (SecurityException e) {
                AsdkLog.e(e);
                return "";
            }
        }
        return "";
    }

    /**
     * Never returns null; denied access or a null number yields "".
     */
    public static String getLine1Number(Context context) throws ASDKException {
        if (context == null) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "context is empty");
        }
        boolean hasPrivilege = DeviceUtils.hasCarrierPrivileges(context);
        String msisdn = "";
        if (hasPrivilege || DeviceUtils.isAppPreInstalled()) {
            TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                msisdn = mgr.getLine1Number();
            } catch (SecurityException e) {
                AsdkLog.e(e);
            }
            AsdkLog.d("Line1Number: " + msisdn);
        }
        if (msisdn != null) {
            return msisdn;
        }
        return "";
    }

    /**
     * Unlike getLine1Number, this returns null rather than "" whenever the IMSI can't be read,
     * including on API 29+ for non-system apps.
     */
    public static String getSubscriberId(Context context) throws ASDKException {
        if (context == null) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.NULL_VALUE, "context is empty");
        }
        AsdkLog.d("Dat DatUtils - getSubscriberId : Checking permissions", new Object[0]);
        if (DeviceUtils.hasCarrierPrivileges(context) || DeviceUtils.isAppPreInstalled()) {
            try {
                TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (isBelowQOrAppPreInstalled(context)) {
                    String imsi = mgr.getSubscriberId();
                    AsdkLog.logD("IMSI: ", mgr.getSubscriberId());
                    return imsi;
                }
                return null;
            } catch (SecurityException e) {
                AsdkLog.e(e);
                return null;
            }
        }
        return null;
    }

    public static boolean isBelowQOrAppPreInstalled(Context context) {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || NetworkUtils.isSystemApplication();
    }

    public static boolean isCarrierTMobile(Context context) {
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telManager.getNetworkOperatorName();
        // The operator name must match exactly apart from case, so other operator name variants
        // fail.
        return carrierName.equalsIgnoreCase("T-Mobile");
    }

    public static boolean isDATLessThanHour(String mDat) throws ASDKException {
        // 3600 s is one hour. A token with no readable expiry reports 0 and so counts as under an
        // hour.
        return getDATTimeDifference(mDat) < 3600;
    }

    /**
     * True when there is no expiry or it is within five minutes. When NTP time is not available (0
     * or less), the repository's current time is used instead.
     */
    public static boolean isExpired(String jwt, Context context) throws ASDKException {
        NetworkTime networkTime = NetworkTime.getInstance();
        Date exp = getDatExpirationDate(jwt);
        if (exp != null) {
            long ntpTime = networkTime.getSystemOrCachedTime();
            Date currentTime = ntpTime > 0 ? new Date(ntpTime) : new Date(TimeManagerRepo.INSTANCE.getCurrentTime());
            long dt = currentTime.getTime() - exp.getTime();
            // Still valid only if expiry is more than five minutes ahead
            if ((dt >= 0 || Math.abs(dt) > 300000) && dt <= 0) {
                return false;
            }
            AsdkLog.d(String.format("DAT expired, need to fetch. Difference: %d CurrentTime: %s Expiration: %s", Long.valueOf(dt), AsdkDateUtils.INSTANCE.formatTimeStamp(ntpTime, TimeZone.getTimeZone("UTC")), AsdkDateUtils.INSTANCE.formatDate(exp)));
        }
        return true;
    }

    /**
     * Example: 3725 gives "1:02:05". Negative input yields negative fields.
     */
    public static String secondsToHours(long seconds) {
        return String.format("%d:%02d:%02d", Integer.valueOf((int) (seconds / 3600)), Integer.valueOf((int) ((seconds % 3600) / 60)), Integer.valueOf((int) (seconds % 60)));
    }

    public static void storeDatToken(String key, String value, Context context) throws ASDKException {
        // A null key is skipped silently; a null value is passed through to DATPrefs.
        if (key != null) {
            DATPrefs.getInstance().writeString(key, value);
        }
    }

    /**
     * Type 3 is stored under a key derived from the current client id, so it changes per client.
     * Type 0 and unknown types store nothing.
     */
    public static void storeDatTokenByType(int datType, String jwt, Context context) throws ASDKException {
        switch (datType) {
            case 1:
                storeDatToken("com.valsaro.datsdk_dat_token", jwt, context);
                return;
            case 2:
                storeDatToken("com.valsaro.datsdk_EnrichedToken", jwt, context);
                return;
            case 3:
                storeDatToken(DATPrefs.getAKADatTokenKey(RunTimeVariables.getInstance().getClientId()), jwt, context);
                return;
            default:
                return;
        }
    }

    public static String getDatTypeString(int dat) {
        switch (dat) {
            case 1:
                return "LDat";
            case 2:
                return "EDat";
            case 3:
                return "AKADat";
            default:
                return "NoDat";
        }
    }
}
