/*
 * Registers itself with the system LocationManager for GPS and network updates, at a 1 s minimum
 * interval and with no minimum distance. Each provider's fix starts from its last known location.
 * Each update replaces the fix of its own provider and is written to the route history through
 * Utilities. A static reference to the newest tracker lets a new one unregister the previous one
 * first, so updates are not stored twice.
 */
package com.renmenia.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * This listens to the GPS and network providers, while permission allows, and keeps each
 * provider's newest fix. Every update it receives is added to the route history.
 */
public class GPSTracker implements LocationListener {

    /**
     * Act_Home makes a tracker each time it starts. Only the newest one listens, so an update is
     * kept once.
     */
    private static GPSTracker current;
    private final LocationManager locationManager;
    private final Utilities utilities;
    private Location gpsLocation;
    private Location networkLocation;

    public GPSTracker(Context context) {
        if (current != null) {
            current.locationManager.removeUpdates(current);
        }
        current = this;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        utilities = new Utilities(context);
        // A missing permission throws SecurityException at the first call, so the later calls are
        // skipped and both fixes stay null.
        try {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
        } catch (Exception e) {
            // Without location permission nothing is listened to.
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any provider other than GPS, including fused or passive, is stored as the network fix.
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            gpsLocation = location;
        } else {
            networkLocation = location;
        }
        // Every update is stored whatever its provider, so with both providers on, up to two rows
        // can be added each second.
        utilities.addLocationRouteHistory(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * 0 stands for no GPS fix yet, and the other three getters follow the same rule.
     */
    public double getGPSLatitude() {
        return gpsLocation == null ? 0 : gpsLocation.getLatitude();
    }

    public double getGPSLongitude() {
        return gpsLocation == null ? 0 : gpsLocation.getLongitude();
    }

    public double getNetworkLatitude() {
        return networkLocation == null ? 0 : networkLocation.getLatitude();
    }

    public double getNetworkLongitude() {
        return networkLocation == null ? 0 : networkLocation.getLongitude();
    }
}
