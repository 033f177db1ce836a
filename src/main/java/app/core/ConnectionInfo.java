package app.core;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * One network connection as the program sees it: its type (Wi-Fi, cellular, none), sub type (for
 * example the cellular technology), Wi-Fi security, name (the SSID for Wi-Fi), whether it is
 * connected, and for Wi-Fi the access point's address and BSSID.
 */
public class ConnectionInfo {
    private final ConnectionType type;
    private final String subType;
    private final SecuritySubType security;
    private final String name;
    private final boolean connected;
    private final int apAddress;
    private final String bssid;

    /** No connection. */
    public ConnectionInfo() {
        this(ConnectionType.NONE, null, SecuritySubType.NOT_APPLICABLE, null, false, 0, null);
    }

    public ConnectionInfo(ConnectionType type, String subType, SecuritySubType security) {
        this(type, subType, security, null, false, 0, null);
    }

    public ConnectionInfo(ConnectionType type, String subType, SecuritySubType security, String name, boolean connected) {
        this(type, subType, security, name, connected, 0, null);
    }

    public ConnectionInfo(ConnectionType type, String subType, SecuritySubType security, String name, boolean connected,
                          int apAddress, String bssid) {
        this.type = type;
        this.subType = subType;
        this.security = security;
        this.name = name;
        this.connected = connected;
        this.apAddress = apAddress;
        this.bssid = bssid;
    }

    public ConnectionType getType() {
        return type;
    }

    public ConnectionType getConnectionType() {
        return type;
    }

    public ConnectionType getNetworkType() {
        return type;
    }

    /** The type, as the key of per-network settings (for example the DNS protocol config). */
    public ConnectionType getNetworkKey() {
        return type;
    }

    /** This connection as the state handed to listeners of network changes. */
    public ConnectionInfo getNetworkState() {
        return this;
    }

    public boolean hasType(ConnectionType t) {
        return type == t;
    }

    public boolean isWifi() {
        return type == ConnectionType.WIFI;
    }

    public boolean isCellular() {
        return type == ConnectionType.CELLULAR;
    }

    public String getSubType() {
        return subType;
    }

    public SecuritySubType getSecurity() {
        return security;
    }

    public SecuritySubType getSecurityType() {
        return security;
    }

    public String getSubtype() {
        return subType;
    }

    public SecuritySubType getSecuritySubType() {
        return security;
    }

    /** A Wi-Fi network that is not open. */
    public boolean isSecured() {
        return security == SecuritySubType.SECURED;
    }

    public boolean isSecure() {
        return isSecured();
    }

    /** The network's name: the SSID for Wi-Fi. */
    public String getName() {
        return name;
    }

    public String getSsid() {
        return name;
    }

    public String getNetworkName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isActive() {
        return connected;
    }

    /** The Wi-Fi access point's IPv4 address as an int (0 when unknown). */
    public int getApAddress() {
        return apAddress;
    }

    public int getAddress() {
        return apAddress;
    }

    public String getBssid() {
        return bssid;
    }

    /** Same type, sub type and security. */
    public boolean matches(ConnectionType type, String subType, SecuritySubType security) {
        return this.type == type && equalStrings(this.subType, subType) && this.security == security;
    }

    /**
     * Checks the slot's rules: it has a type, and only Wi-Fi has a security other than NOT_APPLICABLE.
     */
    public void validate() {
        Preconditions2.checkState(type != null, "ConnectionInfo without type");
        Preconditions2.checkState(type == ConnectionType.WIFI || security == SecuritySubType.NOT_APPLICABLE,
                "Security {} on a {} connection", security, type);
    }

    /** "WIFI/subType/SECURED name connected" */
    public String getDescription() {
        return type + "/" + subType + "/" + security + (name != null ? " " + name : "") + (connected ? " connected" : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectionInfo)) return false;
        ConnectionInfo that = (ConnectionInfo) o;
        return type == that.type && security == that.security && connected == that.connected
                && apAddress == that.apAddress && equalStrings(subType, that.subType)
                && equalStrings(name, that.name) && equalStrings(bssid, that.bssid);
    }

    @Override
    public int hashCode() {
        int h = type == null ? 0 : type.hashCode();
        h = h * 31 + (name == null ? 0 : name.hashCode());
        return h * 31 + apAddress;
    }

    @Override
    public String toString() {
        return "ConnectionInfo{" + getDescription() + "}";
    }

    /** A real network: Wi-Fi, cellular or roaming (not NONE, NA or ALL, nor null). */
    public static boolean isConnected(ConnectionType type) {
        return type == ConnectionType.WIFI || isCellularType(type);
    }

    /** Cellular, at home or roaming. */
    public static boolean isCellularType(ConnectionType type) {
        return type == ConnectionType.CELLULAR || type == ConnectionType.ROAMING;
    }

    /** A mobile network: cellular, at home or roaming. */
    public static boolean isMobile(ConnectionType type) {
        return isCellularType(type);
    }

    /** A type statistics are kept for: one of the real networks. */
    public static boolean isSupported(ConnectionType type) {
        return isConnected(type);
    }

    /** ZTNA runs on every real network. */
    public static boolean isZtnaSupported(ConnectionType type) {
        return isConnected(type);
    }

    /** Traffic of a Wi-Fi-only feature is forwarded to the proxy on Wi-Fi only. */
    public static boolean isForwardable(ConnectionType type) {
        return type == ConnectionType.WIFI;
    }

    private static boolean equalStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
