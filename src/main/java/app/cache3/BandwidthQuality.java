package app.cache3;

/**
 * Classes of measured bandwidth, each with its upper bound in kbit/s: POOR up to 150, MODERATE up
 * to 550, GOOD up to 2000, EXCELLENT up to 10000, BLAZING up to 50000, FASTEST above. UNKNOWN
 * until a bandwidth has been measured.
 */
public enum BandwidthQuality {
    POOR(150),
    MODERATE(550),
    GOOD(2000),
    EXCELLENT(10000),
    BLAZING(50000),
    FASTEST(Double.MAX_VALUE),
    UNKNOWN(-1);

    private final double value;

    BandwidthQuality(double value) {
        this.value = value;
    }

    /** The upper bound of the class in kbit/s. */
    public double getValue() {
        return value;
    }

    /** The class a bandwidth in kbit/s falls in; a negative value (no measurement) is UNKNOWN. */
    public static BandwidthQuality fromBandwidth(double kbps) {
        if (kbps < 0) {
            return UNKNOWN;
        }
        for (BandwidthQuality quality : values()) {
            if (quality != UNKNOWN && kbps < quality.value) {
                return quality;
            }
        }
        return FASTEST;
    }
}
