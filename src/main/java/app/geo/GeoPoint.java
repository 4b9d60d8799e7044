/*
 * Holds a latitude and longitude as doubles, with no range checks.
 */
package app.geo;

public final class GeoPoint {
    public double latitude;
    public double longitude;
}
