/*
 * Feeds a LocationHelper: a new fix, or a provider's last known fix when it is enabled, replaces
 * the stored location, and a disabled provider sets it to null.
 */
package com.telnorix.perdateenhance.util;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class LocationWatcher implements LocationListener {
	private LocationHelper	callback;	// 回调


	public LocationWatcher(LocationHelper callback) {
		super();
		this.callback = callback;
	}


	@Override
	public void onLocationChanged(Location location) {
		// A null update is ignored, so the previous location stays.
		if (location != null) {
			this.callback.setLastLocation(location);
		}
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}


	@Override
	public void onProviderEnabled(String provider) {
		if (provider != null) {
			Location lastLocation = this.callback.getLocationManager().getLastKnownLocation(provider);
			if (lastLocation != null) {
				this.callback.setLastLocation(lastLocation);
			}
		}
	}


	@Override
	public void onProviderDisabled(String provider) {
		this.callback.setLastLocation(null);
	}
}
