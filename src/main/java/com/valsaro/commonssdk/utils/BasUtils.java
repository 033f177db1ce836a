/*
 * Answers biometric questions for the app context from PackageManager features,
 * BiometricManager.canAuthenticate, FingerprintManager enrollment and the runtime service config.
 * getBioMetricType builds a comma-joined list of supported kinds that getPreferredBioMetricType
 * narrows to one, while isBiometricAvailable combines fingerprint enrollment with isFaceIdEnabled.
 * Every method reads its context from AsdkContextProvider, so that provider must hold a context
 * before any call. The only instance method, isFaceIdEnabled, is reached through INSTANCE.
 */
package com.valsaro.commonssdk.utils;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import androidx.biometric.BiometricManager;

import com.valsaro.commonssdk.models.ConfigService;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.text.StringsKt;

public final class BasUtils {
    /**
     * Single instance created in the static block; isBiometricAvailable uses it to call
     * isFaceIdEnabled.
     */
    public static final BasUtils INSTANCE;

    static {
        BasUtils basUtils = new BasUtils();
        INSTANCE = basUtils;

    }

    public static void getBioMetricType$annotations() {
    }

    public static void getPreferredBioMetricType$annotations() {
    }

    public static void isBioCapabale$annotations() {
    }

    public static void isBioEnrolled$annotations() {
    }

    public static void isBiometricAvailable$annotations() {
    }

    public static final String getPreferredBioMetricType() {
        // When both kinds are listed, as in "FingerPrint,FaceId", fingerprint wins; a single entry
        // or the empty string comes back unchanged.
        String bioMetricType = getBioMetricType();
        return StringsKt.contains(bioMetricType, ",", false) ? BiometryType.FingerPrint.toString() : bioMetricType;
    }

    /**
     * returns the supported biometric types, separated by commas
     */
    public static final String getBioMetricType() {
        String x = "";
        boolean is_1st_feature = false;
        PackageManager packageManager = AsdkContextProvider.Companion.getContext().getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            x += BiometryType.FingerPrint;
        }
        // Iris and face both map to FaceId, and the comma goes in only when fingerprint was
        // already appended: fingerprint plus face gives "FingerPrint,FaceId", face alone gives
        // "FaceId", neither feature gives "".
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
            if (x.length() == 0) {
                is_1st_feature = true;
            }
            x += (is_1st_feature) ? "" : ",";
            x += BiometryType.FaceId;
        }
        return x;
    }

    public static final boolean isBioCapabale() {
        int biometricSupport = BiometricManager.from(AsdkContextProvider.Companion.getContext()).canAuthenticate();
        // BIOMETRIC_ERROR_NONE_ENROLLED also counts, so this reports hardware capability even when
        // nothing is enrolled.
        return biometricSupport == BiometricManager.BIOMETRIC_SUCCESS || biometricSupport == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    public static final boolean isBioEnrolled() {
        PackageManager packageManager = AsdkContextProvider.Companion.getContext().getPackageManager();
        boolean hasIrisNonFace = false;
        boolean hasFaceNonIris = false;
        int currentAPI = Build.VERSION.SDK_INT;
        boolean hasFingerprint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        boolean hasIris = packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS);
        boolean hasFace = packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
        // The conditional assignments only set locals, so the test reduces to hasFingerprint and
        // API 29 or later with iris or face; such devices are judged by enrolled fingerprints
        // alone.
        if (hasFingerprint
                && (
                ((((currentAPI >= Build.VERSION_CODES.Q)) && hasIris) ? hasIrisNonFace = true : hasIrisNonFace) ||
                        (((currentAPI >= Build.VERSION_CODES.Q)) && hasFace ? hasFaceNonIris = true : hasFaceNonIris)
        )
        ) {
            FingerprintManager fingerprintManager1 = AsdkContextProvider.Companion.getContext().getSystemService(FingerprintManager.class);
            return fingerprintManager1.hasEnrolledFingerprints();

        }
        // Every other device counts as enrolled only when canAuthenticate returns
        // BIOMETRIC_SUCCESS.
        int biometricSupport = BiometricManager.from(AsdkContextProvider.Companion.getContext()).canAuthenticate();
        return ((biometricSupport == BiometricManager.BIOMETRIC_SUCCESS)) ? true : false;


    }

    /**
     * Face is reported only when no fingerprints are enrolled, the device runs API 29 or later
     * with iris or face hardware, canAuthenticate succeeds and BIO_FACE is enabled in the runtime
     * config.
     */
    public final boolean isFaceIdEnabled() {
        PackageManager packageManager = AsdkContextProvider.Companion.getContext().getPackageManager();
        int currentAPI = Build.VERSION.SDK_INT;
        boolean hasIrisNonFace = false;
        boolean hasFaceNonIris = false;
        boolean hasIris = packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS);
        boolean hasFace = packageManager.hasSystemFeature(PackageManager.FEATURE_FACE);
        boolean hasFingerprint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
        if ((hasFingerprint) && ((AsdkContextProvider.Companion.getContext().getSystemService(FingerprintManager.class)).hasEnrolledFingerprints())) return false;
        if (
        !(((((((currentAPI >= Build.VERSION_CODES.Q)) &&
                hasIris) ? hasIrisNonFace = true : hasIrisNonFace) ||
                ((((currentAPI >= Build.VERSION_CODES.Q)) &&
                        hasFace) ? hasFaceNonIris = true : hasFaceNonIris))))) return false;
        int biometricSupport = BiometricManager.from(AsdkContextProvider.Companion.getContext()).canAuthenticate();
        return ((biometricSupport == BiometricManager.BIOMETRIC_SUCCESS)) &&
                RunTimeVariables.Companion.getInstance().configServiceEnabled(ConfigService.BIO_FACE);

    }

    /**
     * returns the preferred biometric type
     */
    public static final BiometryType getBiometricTypePreferred() {
        PackageManager packageManager = AsdkContextProvider.Companion.getContext().getPackageManager();
        // Returns FaceId whenever the fingerprint feature is missing, even if no face or iris
        // hardware exists.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ? BiometryType.FingerPrint : BiometryType.FaceId;


    }

    /**
     * returns a boolean describing whether a biometric is available.
     */
    public static final boolean isBiometricAvailable() {
        PackageManager packageManager = AsdkContextProvider.Companion.getContext().getPackageManager();
        // Fingerprint needs the feature, enrolled fingerprints and BIO_FINGER_PRINT enabled;
        // otherwise it falls back to isFaceIdEnabled, which returns false once fingerprints are
        // enrolled, so enrolled fingerprints with that service disabled give false.
        return ((packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) &&
                ((AsdkContextProvider.Companion.getContext().getSystemService(FingerprintManager.class)).hasEnrolledFingerprints()) &&
                RunTimeVariables.Companion.getInstance().configServiceEnabled(ConfigService.BIO_FINGER_PRINT))) ||
                INSTANCE.isFaceIdEnabled();
    }

    /**
     * Constant names are the text getBioMetricType joins, so renaming a constant changes the
     * strings callers receive.
     */
    public enum BiometryType {
        FaceId,
        FingerPrint;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }
}
