package com.velledex.utilities;

/**
 * Keys of the user settings as the settings screen's preferences and the default shared
 * preferences name them. Each is the stored key of the MelvinorPreference of the same meaning.
 */
public interface MelvinorUserSettingsAPI {
    String ENABLED = "enabled";
    String DUPLICATE_RESPONSE = "dup_response_detect";
    String ENABLE_CHROME_DCP_CACHING = "enableChromeDCPCaching";
    String WIFI_BONDING_PERCENT = "wifi_bonding_percent";
    String STATS_BY_APP = "statsByApp";
    String DEBUG_MODE = "debug_mode";
    String SAFE_DNS_LEVEL = "safe_dns_level";
}
