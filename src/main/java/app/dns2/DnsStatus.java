package app.dns2;

/** Health of the DNS path that DnsCaptureHandler reports to its ProxyApi after enabling DNS. */
public enum DnsStatus {
    GOOD,
    BAD
}
