package as.leap;

import android.location.Location;

/**
 * LCGeoPoint represents a latitude / longitude point.
 */
public class LCGeoPoint {

    /**
     * The number of kilometers in one mile
     */
    public static final double ONE_KM_TO_MILES = 1.609344;

    /**
     * The average earth radius in kilometers
      */
    public static final double EARTH_MEAN_RADIUS_KM = 6371.0;

    /**
     * A point made with the default constructor is at 0, 0.
     */
    private double latitude  = 0;
    private double longitude = 0;

    /**
     * Create a default LCGeoPoint
     */
    public LCGeoPoint() {
    }

    /**
     * Create a LCGeoPoint with the latitude and longitude specified in degrees.
     *
     * @param latitude  Latitude of the point in degrees.
     * @param longitude Longitude of the point in degrees.
     */
    public LCGeoPoint(double latitude, double longitude) {
        setLatitude(latitude);
        setLongitude(longitude);
    }

    /**
     * Set the latitude of the LCGeoPoint in degrees.
     *
     * @param latitude Latitude in degrees. The range is [-90.0, 90.0]
     */
    public void setLatitude(double latitude) {
        // Both ends are allowed: 90.0 and -90.0 pass, 90.1 throws, even though the message shows
        // an open range.
        if (latitude > 90.0 || latitude < -90.0)
            throw new IllegalArgumentException("Latitude must be within the "
                                               + "range (-90.0, 90.0).");
        this.latitude = latitude;
    }

    /**
     * Get the latitude of the LCGeoPoint in degrees.
     * 
     * @return Latitude in degrees.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Set the longitude of the LCGeoPoint in degrees.
     *
     * @param longitude Longitude in degrees. The range is [-180.0, 180.0]
     */
    public void setLongitude(double longitude) {
        // Both ends are allowed: 180.0 and -180.0 pass, 180.5 throws.
        if (longitude > 180.0 || longitude < -180.0)
            throw new IllegalArgumentException("Longitude must be within the "
                                               + "range (-180.0, 180.0).");
        this.longitude = longitude;
    }

    /**
     * Get the longitude of the LCGeoPoint in degrees.
     * 
     * @return Longitude in degrees.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Get the distance in kilometers between the current LCGeoPoint and the sepecified parameter.
     *
     * @param point the point to calculate the distance
     * @return the distance
     */
    public double distanceInKilometersTo(LCGeoPoint point) {
        // Android's Location computes the distance in meters as a float; the empty provider name
        // is not used by the calculation.
        Location location = new Location("");
        location.setLatitude(this.latitude);
        location.setLongitude(this.longitude);
        Location other = new Location("");
        other.setLatitude(point.latitude);
        other.setLongitude(point.longitude);
        // Meters are divided by 1000, for example 1500 m gives 1.5 km; the result carries float
        // precision only.
        return location.distanceTo(other) / 1000f;
    }

    /**
     * Get the distance in miles between the current LCGeoPoint and the sepecified parameter.
     *
     * @param point the point to calculate the distance
     * @return the distance
     */
    public double distanceInMilesTo(LCGeoPoint point) {
        // Kilometers over 1.609344, for example 16.09344 km gives 10 miles.
        return distanceInKilometersTo(point) / ONE_KM_TO_MILES;
    }

    /**
     * Get the distance in radians between the current LCGeoPoint and the sepecified parameter.
     *
     * @param point the point to calculate the distance
     * @return the distance
     */
    public double distanceInRadiansTo(LCGeoPoint point) {
        // Arc length over the mean radius, for example 6371 km gives 1 radian.
        return distanceInKilometersTo(point) / EARTH_MEAN_RADIUS_KM;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LCGeoPoint{");
        sb.append("latitude=").append(latitude);
        sb.append(", longitude=").append(longitude);
        sb.append('}');
        return sb.toString();
    }

}
