package com.telnorix.perdateenhance.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationHelper {

    private LocationManager locationManager;
    private Location lastLocation;
    private Context context;

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    /**
     * Starts from the last known fix of the best enabled low-power, low-accuracy provider, which
     * may be null.
     */
    public LocationHelper(Context context) {
        this.locationManager = (LocationManager) (context.getSystemService(Context.LOCATION_SERVICE));
        String provider = selectBestProvider();
        if (provider != null) {
            lastLocation = this.locationManager.getLastKnownLocation(provider);
        }
        //Requesting GPS location updates every 2 seconds
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 10.0F, locationListener);
    }

    /**
     * Null fixes are ignored. Disabling a provider clears lastLocation.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                lastLocation = location;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            lastLocation = null;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null){
                lastLocation = location;
            }
        }
    } ;

    private String selectBestProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return locationManager.getBestProvider(criteria, true);

    };

    public LocationManager getLocationManager() {
        return this.locationManager;
    }

    /**
     * Afterwards getLocationManager returns null. Calling this again does nothing.
     */
    public void stopLocationUpdates() {
        if (locationManager != null){
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
                locationListener = null;
            }
            locationManager = null;
        }
    }

}
