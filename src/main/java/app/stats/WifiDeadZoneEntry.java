package app.stats;

/**
 * One location sample of a Wi-Fi dead zone (DnsStatsCollector.recordGeoSample), queued for
 * DataUsageAggregator, which stores it in the dead-zone table: getTitle, getDomain, getSourceUrl,
 * getVersion and getPackageName give, in that order, the values of the table's ssid, bssid,
 * latitude, longitude and altitude columns (the cell network's country and network codes, the
 * position, and its accuracy in metres).
 */
public class WifiDeadZoneEntry {

    public final boolean deadZone;
    public final String mobileCountryCode;
    public final String mobileNetworkCode;
    public final double latitude;
    public final double longitude;
    public final double accuracyMeters;

    public WifiDeadZoneEntry(boolean deadZone, String mobileCountryCode, String mobileNetworkCode,
            double latitude, double longitude, double accuracyMeters) {
        this.deadZone = deadZone;
        this.mobileCountryCode = mobileCountryCode;
        this.mobileNetworkCode = mobileNetworkCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracyMeters = accuracyMeters;
    }

    public boolean isDeadZone() {
        return deadZone;
    }

    public String getTitle() {
        return mobileCountryCode;
    }

    public String getDomain() {
        return mobileNetworkCode;
    }

    public String getSourceUrl() {
        return String.valueOf(latitude);
    }

    public String getVersion() {
        return String.valueOf(longitude);
    }

    public String getPackageName() {
        return String.valueOf(accuracyMeters);
    }
}
