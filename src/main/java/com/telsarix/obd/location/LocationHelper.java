/*
 * Wraps the system LocationManager to start location updates for a listener and return a cached
 * fix. requestLocation requires the named provider to be enabled and coarse location permission
 * granted, then registers the listener with GPS and, only when GPS has no cached fix, with the
 * network provider as well. It returns whichever last-known location it found, or null.
 * stopUpdates unregisters the listener, so callers must pass the same instance they gave to
 * requestLocation.
 */
package com.telsarix.obd.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class LocationHelper {
    protected LocationManager locationManager;
    Location lastLocation;

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location requestLocation(String provider, Activity activity, LocationListener locationListener) {
        // Each call starts afresh, so a fix from an earlier call neither comes back nor keeps the
        // network provider from being asked.
        lastLocation = null;
        // The provider argument only gates the request; updates always come from GPS or network,
        // whichever provider was named.
        if (locationManager.isProviderEnabled(provider)) {
            // Only coarse permission is checked here, before either provider is used.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {

                boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (gps) {
                    // Updates arrive at most every 30000 ms and only after a move of at least 10
                    // metres.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 10,
                            locationListener);
                    if (locationManager != null) {
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                }
                // The network provider is used only when GPS gave no last fix.
                if (lastLocation == null && network) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            30000,
                            10,
                            locationListener);
                    if (locationManager != null) {
                        lastLocation =
                                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

            }
        }

        // Null when the named provider is off, permission is missing, or neither provider has a
        // cached fix; new fixes then reach the listener only.
        return lastLocation;
    }

    public void stopUpdates(LocationListener locationListener) {
        // Removes the listener from every provider it was registered with, GPS and network alike.
        locationManager.removeUpdates(locationListener);
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
