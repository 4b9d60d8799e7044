/*
 * Holds a place's coordinates together with its address and name.
 */
package app.geo;

public final class GeoPlace {
    public GeoPoint coordinates;
    String address;
    String name;
}
