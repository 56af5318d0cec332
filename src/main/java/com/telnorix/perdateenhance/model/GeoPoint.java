package com.telnorix.perdateenhance.model;

/**
 * A shop gift: latitude is its id, longitude its price and label its image URL.
 */
public class GeoPoint {

    private String latitude;

    private String longitude;

    private String label;

    public GeoPoint(String latitude, String longitude, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLabel() {
        return label;
    }
}
