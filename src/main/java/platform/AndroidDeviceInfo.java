package platform;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import app.cache3.DeviceInfo;
import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * The device and SIM as Android's TelephonyManager and SubscriptionManager report them. The device
 * id is the app-scoped Android id; the phone number is the SIM's line-1 number when the app may read
 * it, else the MSISDN kept in the preferences. Values read once are kept for callers that allow a
 * cached value.
 */
public class AndroidDeviceInfo implements DeviceInfo {
    private final Context context;
    private final PreferenceApi prefs;
    private volatile String deviceId;
    private volatile String phoneNumber;

    public AndroidDeviceInfo(Context context, PreferenceApi prefs) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = prefs;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    @SuppressLint("HardwareIds")
    public String getDeviceId(boolean allowCached) {
        if (allowCached && deviceId != null) {
            return deviceId;
        }
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    @Override
    public String getPhoneNumber(boolean allowCached) {
        if (allowCached && phoneNumber != null) {
            return phoneNumber;
        }
        String number = getLine1PhoneNumber(null);
        if (number == null || number.isEmpty()) {
            number = prefs.getString(PrefKey.MSISDN);
        }
        phoneNumber = number == null || number.isEmpty() ? null : number;
        return phoneNumber;
    }

    @Override
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getLine1PhoneNumber(Integer subscriptionId) {
        TelephonyManager tm = telephony();
        if (tm == null) {
            return null;
        }
        try {
            TelephonyManager forSim = subscriptionId == null ? tm : tm.createForSubscriptionId(subscriptionId);
            return forSim.getLine1Number();
        } catch (SecurityException e) {
            // no phone-number permission: unknown
            return null;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public List getMccMncList() {
        List<String> result = new ArrayList<>();
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (sm != null) {
            try {
                List<SubscriptionInfo> subscriptions = sm.getActiveSubscriptionInfoList();
                if (subscriptions != null) {
                    for (SubscriptionInfo info : subscriptions) {
                        String mccMnc = info.getMccString() != null && info.getMncString() != null
                                ? info.getMccString() + info.getMncString() : null;
                        if (mccMnc != null && !result.contains(mccMnc)) {
                            result.add(mccMnc);
                        }
                    }
                }
            } catch (SecurityException e) {
                // no phone-state permission: the default SIM below
            }
        }
        if (result.isEmpty()) {
            TelephonyManager tm = telephony();
            String operator = tm == null ? null : tm.getSimOperator();
            if (operator != null && !operator.isEmpty()) {
                result.add(operator);
            }
        }
        return result;
    }

    @Override
    public String getCountry() {
        TelephonyManager tm = telephony();
        String country = tm == null ? null : tm.getSimCountryIso();
        return country == null || country.isEmpty() ? null : country;
    }
}
