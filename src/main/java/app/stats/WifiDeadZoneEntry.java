package app.stats;

/**
 * One location sample of a Wi-Fi dead zone (DnsStatsCollector.recordGeoSample), queued for
 * DataUsageAggregator, which stores it in the dead-zone table: getMobileCountryCode,
 * getMobileNetworkCode, getLatitude, getLongitude and getAccuracyMeters give, in that order, the
 * values of the table's ssid, bssid,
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

    public String getMobileCountryCode() {
        return mobileCountryCode;
    }

    public String getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public String getLatitude() {
        return String.valueOf(latitude);
    }

    public String getLongitude() {
        return String.valueOf(longitude);
    }

    public String getAccuracyMeters() {
        return String.valueOf(accuracyMeters);
    }
}
