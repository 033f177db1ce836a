package app.core;

/**
 * A device location: latitude and longitude in degrees.
 */
public class GpsCoordinates {
    private final double latitude;
    private final double longitude;

    public GpsCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GpsCoordinates)) return false;
        GpsCoordinates that = (GpsCoordinates) o;
        return Double.compare(latitude, that.latitude) == 0 && Double.compare(longitude, that.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "GpsCoordinates{" + InputFormatter.formatCoordinates(this) + "}";
    }
}
