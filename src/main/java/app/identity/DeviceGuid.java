package app.identity;

import com.velledex.utilities.logging.MoboLogger;

import java.util.UUID;

import org.slf4j.Logger;

import app.cache3.DeviceInfo;
import app.core.GlobalPrefs;
import app.core.InputFormatter;
import app.core.PrefKey;
import app.core.PrefsStore;
import app.core.Preconditions2;
import app.core.TextUtils2;

/**
 * Device identifier derived as a name-based UUID from a user id, device id or
 * phone number, or a random UUID when none of them is available.
 */
public class DeviceGuid {

    public final String guid;
    public final DeviceGuidType type;

    public static Logger logger;

    public static final Object lock = new Object();

    /**
     * Stores the values as given; no check is made on either argument.
     */
    public DeviceGuid(String guid, DeviceGuidType type) {
        this.guid = guid;
        this.type = type;
    }

    /**
     * Uses only the user id, so a missing user id yields a random guid of type NONE.
     */
    public static DeviceGuid create(final String userId, boolean validate) {
        return createFromIds(null, null, userId, validate);
    }

    /**
     * Priority is user id, then device id, then phone number; the first usable one is hashed with
     * UUID.nameUUIDFromBytes, so the same input always gives the same guid.
     */
    public static DeviceGuid createFromIds(
            String deviceId, String phoneNumber, String userId, boolean validate) {

        // A value counts as absent when it is null, empty or the literal text "NULL".
        boolean hasDeviceId = deviceId != null
                && !deviceId.isEmpty() && !"NULL".equals(deviceId);

        boolean hasPhoneNumber = phoneNumber != null
                && !phoneNumber.isEmpty() && !"NULL".equals(phoneNumber);

        boolean hasUserId = userId != null
                && !userId.isEmpty() && !"NULL".equals(userId);

        if (validate) {
            // With validate off, all three may be absent and the method still returns a random
            // guid.
            Preconditions2.check((hasDeviceId) || hasPhoneNumber || hasUserId,
                    "DeviceGuid requires a valid deviceId, phoneNumber or userId");
        }

        String deviceGuid = null;
        DeviceGuidType deviceGuidType = null;

        if (hasUserId) {
            deviceGuid = userId;
            deviceGuidType = DeviceGuidType.USER_ID;

        } else if (hasDeviceId) {
            deviceGuid = deviceId;
            // Device ids starting with this prefix are typed ESN; any other device id is typed
            // DEVICE_ID.
            deviceGuidType = deviceId.startsWith("yRdHpTuc")
                    ? DeviceGuidType.ESN
                    : DeviceGuidType.DEVICE_ID;

        } else if (hasPhoneNumber) {
            deviceGuidType = DeviceGuidType.MDN;
            // The prefix is part of the hashed name, so changing it changes every MDN guid already
            // derived.
            deviceGuid = "ZHVKpSpX" + phoneNumber;
        }

        if (validate) {
            // Logs the masked chosen id at warn level, only when validate is set.
            getLogger().warn(
                    "createDeviceGuid deviceGuid={} deviceGuidType={}",
                    InputFormatter.mask(deviceGuid), deviceGuidType
            );
        }

        DeviceGuid instance = null;

        if (deviceGuid != null) {
            String guid = UUID.nameUUIDFromBytes(
                    deviceGuid.getBytes(TextUtils2.UTF8)
            ).toString();
            instance = new DeviceGuid(guid, deviceGuidType);
        }

        // Reached only when no input was usable; the random guid differs on every call.
        if (instance == null) {
            instance = new DeviceGuid(
                    UUID.randomUUID().toString(),
                    DeviceGuidType.NONE
            );
        }
        return instance;
    }

    /**
     * Lazily creates the shared logger; the lock keeps two threads from both assigning it.
     */
    public static Logger getLogger() {
        synchronized (lock) {
            if (logger == null) {
                logger = MoboLogger.INSTANCE.getLogger(
                        DeviceGuid.class.getSimpleName());
            }
            return logger;
        }
    }

    /**
     * Creates a guid from the user id in the given store, or returns null if there is none.
     */
    public static DeviceGuid loadFromStore(GlobalPrefs store) {
        // Returns null for a missing or empty user id instead of a random guid.
        String userId = store.getString(PrefKey.USER_ID, null);
        return !TextUtils2.isEmpty2(userId)
                ? create(userId, false)
                : null;
    }

    public static DeviceGuid loadOrCreate(String deviceId, String phoneNumber, String userId, PrefsStore globalPrefs) {

        getLogger().debug("Phone number: {}, Device Id: {} User Id: {}",
                InputFormatter.mask(phoneNumber),
                InputFormatter.mask(deviceId),
                InputFormatter.mask(userId));

        // A stored guid is reused as is, so once written it stays fixed even if the ids change
        // later.
        String deviceGuid = globalPrefs.readString(PrefKey.DEVICE_GUID);
        String deviceGuidType = globalPrefs.readString(PrefKey.DEVICE_GUID_TYPE);

        DeviceGuid intance;
        // A missing or empty stored type is treated like a missing guid.
        if (deviceGuid == null || deviceGuidType == null || deviceGuidType.isEmpty()) {
            // Validate is true here, so the precondition check runs when none of the three ids is
            // usable.
            intance = createFromIds(deviceId, phoneNumber, userId, true);

            globalPrefs.writeString(PrefKey.DEVICE_GUID, intance.guid);
            globalPrefs.writeString(PrefKey.DEVICE_GUID_TYPE, intance.type.name());

        } else {
            // valueOf throws IllegalArgumentException if the stored type is not an enum constant
            // name.
            intance = new DeviceGuid(deviceGuid, DeviceGuidType.valueOf(deviceGuidType));
        }
        return intance;
    }

    /**
     * The user id comes from the same prefs store that holds the cached guid.
     */
    public static DeviceGuid loadOrCreateFor(DeviceInfo deviceInfo, PrefsStore globalPrefs) {
        return loadOrCreate(
                deviceInfo.getDeviceId(true),
                deviceInfo.getPhoneNumber(true),
                globalPrefs.readString(PrefKey.USER_ID),
                globalPrefs
        );
    }

    public String getGuid() {
        return guid;
    }

    public DeviceGuidType getType() {
        return type;
    }

    public enum DeviceGuidType {
        ESN,
        DEVICE_ID,
        MDN,
        USER_ID,
        NONE;

        /**
         * Returns a new array on each call, in declaration order, so callers may change it freely.
         */
        public static DeviceGuidType[] getAllTypes() {
            return new DeviceGuidType[]{
                    DeviceGuidType.ESN,
                    DeviceGuidType.DEVICE_ID,
                    DeviceGuidType.MDN,
                    DeviceGuidType.USER_ID,
                    DeviceGuidType.NONE
            };
        }
    }
}
