package app.problemreport;

/**
 * The network state the platform reports (AndroidNetworkInfoSource), as the secure Wi-Fi service
 * reads it for each connectivity change.
 */
public interface NetworkInfoSource extends NetworkStatus {
}
