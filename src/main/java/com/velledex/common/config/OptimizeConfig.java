package com.velledex.common.config;

import app.core.Preconditions2;

/**
 * This class represents the configuration values for all the supported Optimize Levels.
 *
 */
public class OptimizeConfig implements MoboConfigBase {
    /* Optimization bits control the different optimization features to be distinguished and used separately.
       This class also has the optimization level values, which are the higher level user preference for Optimize.
       The Optimize Levels are OR-ed combinations of Optimization bits. Each Optimize Level corresponds to certain Optimization Bits.
     */
    public static final int OPTIMIZATION_BIT_CACHING = 1;
    /**
     * COMPRESSION and COMPRESSION_MAX are mutually exclusive; isValid rejects any level with both
     * bits set.
     */
    public static final int OPTIMIZATION_BIT_COMPRESSION = 2;
    public static final int OPTIMIZATION_BIT_COMPRESSION_MAX = 4;

    /**
     * Throttling video is nothing but COMPRESSION MAX with NO CACHE
     */
    @Deprecated
    public static final int OPTIMIZATION_BIT_VIDEO_THROTTLE_OLD = 4;
    public static final int OPTIMIZATION_BIT_VIDEO_THROTTLING = 8;
    public static final int OPTIMIZATION_LEVEL_DISABLED_VALUE = 0;
    public static final String OPTIMIZATION_LEVEL_DISABLED_STR = Integer.toString(OPTIMIZATION_LEVEL_DISABLED_VALUE);
    public static final int OPTIMIZATION_LEVEL_MIN_VALUE = 1;
    public static final String OPTIMIZATION_LEVEL_MIN_STR = Integer.toString(OPTIMIZATION_LEVEL_MIN_VALUE);
    /**
     * 9 = CACHING(1) | VIDEO_THROTTLING(8).
     */
    public static final int OPTIMIZATION_LEVEL_STD_VALUE = 9;
    public static final String OPTIMIZATION_LEVEL_STD_STR = Integer.toString(OPTIMIZATION_LEVEL_STD_VALUE);
    /**
     * 13 = CACHING(1) | COMPRESSION_MAX(4) | VIDEO_THROTTLING(8); also the upper bound checked by
     * isValid.
     */
    public static final int OPTIMIZATION_LEVEL_MAX_VALUE = 13;
    public static final String OPTIMIZATION_LEVEL_MAX_STR = Integer.toString(OPTIMIZATION_LEVEL_MAX_VALUE);
    /**
     * Lists the user-selectable levels only; DISABLED (0) is left out and also fails isValid.
     */
    public static final String[] OPTIMIZATION_LEVELS_VALUES = new String[]{OPTIMIZATION_LEVEL_MIN_STR, OPTIMIZATION_LEVEL_STD_STR, OPTIMIZATION_LEVEL_MAX_STR};
    public static final int OPTIMIZATION_LEVEL_DEFAULT_VALUE = OPTIMIZATION_LEVEL_STD_VALUE;
    public static final String OPTIMIZATION_LEVEL_DEFAULT_STR = Integer.toString(OPTIMIZATION_LEVEL_STD_VALUE);
    private String level = null;
    private boolean isRoamingOnly = false;
    private boolean allowWifiCaching = false;
    private boolean allowWifiCompression = false;
    private boolean allowWifiThrottling = false;

    /**
     * This returns true if the Optimize level specified is valid else false is returned
     *
     * @param requestedValue String value representing an integer Optimize Level.
     * @returns True if requestedValue is a valid Optimization Level value according to limits in this class, else False.
     */
    public static boolean isValid(String requestedValue) throws IllegalArgumentException {
        boolean result = false;
        try {
            int numericValue = Integer.parseInt(requestedValue);
            // Accepts 1..13 without both compression bits. Example: 7 has bits 2 and 4 and is
            // rejected; 5 is accepted. Zero and negatives fail, so DISABLED is not a valid level.
            if (numericValue > 0 && numericValue <= OPTIMIZATION_LEVEL_MAX_VALUE &&
                    // Disallow compression_max AND compression
                    ((numericValue & OPTIMIZATION_BIT_COMPRESSION_MAX) == 0 || (numericValue & OPTIMIZATION_BIT_COMPRESSION) == 0)) {
                result = true;
            }
        } catch (NumberFormatException nFe) {
            Preconditions2.logException(nFe);
        }
        return result;
    }

    public OptimizeConfig() {
        super();
    }

    public String getLevel() {
        return level;
    }

    public boolean isAllowWifiCaching() {
        return allowWifiCaching;
    }

    public boolean isAllowWifiCompression() {
        return allowWifiCompression;
    }

    public boolean isAllowWifiThrottling() {
        return allowWifiThrottling;
    }

    public boolean isRoamingOnly() {
        return isRoamingOnly;
    }

    public void setAllowWifiCaching(boolean allowWifiCaching) {
        this.allowWifiCaching = allowWifiCaching;
    }

    public void setAllowWifiCompression(boolean allowWifiCompression) {
        this.allowWifiCompression = allowWifiCompression;
    }

    public void setAllowWifiThrottling(boolean allowWifiThrottling) {
        this.allowWifiThrottling = allowWifiThrottling;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setRoamingOnly(boolean roamingOnly) {
        this.isRoamingOnly = roamingOnly;
    }

    @Override
    public String toString() {
        return "OptimizeConfig{" +
                "level='" + level + '\'' +
                ", isRoamingOnly=" + isRoamingOnly +
                ", allowWifiCaching=" + allowWifiCaching +
                ", allowWifiCompression=" + allowWifiCompression +
                ", allowWifiThrottling=" + allowWifiThrottling +
                '}';
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // A null level fails validation, so a default-constructed instance is invalid until
        // setLevel is called.
        if (!OptimizeConfig.isValid(level)) {
            throw new IllegalArgumentException("Invalid optimization level: " + level);
        }
    }

    public OptimizeConfig(String level, boolean isRoamingOnly,
                          boolean allowWifiCaching, boolean allowWifiCompression,
                          boolean allowWifiThrottling) {
        this.level = level;
        this.isRoamingOnly = isRoamingOnly;
        this.allowWifiCaching = allowWifiCaching;
        this.allowWifiCompression = allowWifiCompression;
        this.allowWifiThrottling = allowWifiThrottling;
    }
}
