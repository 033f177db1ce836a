package problemreport;

/**
 * The permissions the cache service may need to run (CacheService2.hasPermission): the VPN
 * consent, location (Wi-Fi network names), notifications (the foreground notice) and phone state
 * (SIM restrictions).
 */
public enum PermissionType {
    VPN,
    LOCATION,
    NOTIFICATIONS,
    PHONE_STATE
}
