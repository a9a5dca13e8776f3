/*
 * Requests high-accuracy fused location updates every 5 s and turns them into location broadcasts
 * through Utilities. Each mRequestLocationUpdates call adds one to a static pending count. The
 * shared callback stores each fix and writes it to the route history. Once enough fixes have
 * arrived, it broadcasts one for each pending request and removes the updates when none is left.
 * getLocation serves the newest fix and falls back to LocationManager's last known one, and
 * enableGps asks Play services to turn location on.
 */
package com.renmenia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnFailureListener;

/**
 * The phone's location through Play services' fused provider, with the phone's LocationManager
 * for the last known fix.
 */
public class GetLocationUsingGoogleApi {

    /**
     * The first fixes after a request are often coarse. While checkLocationForCount is set, the
     * fix broadcast is the SETTLED_FIX_COUNT-th one.
     */
    private static final int SETTLED_FIX_COUNT = 3;
    /**
     * Updates received since Act_Home reset the counters.
     */
    public static int locationCallCount = 0;
    /**
     * Requests not yet answered by a broadcast. Updates stop when none is left.
     */
    public static int locationRequestCount = 0;
    /**
     * When false, every fix counts, so the first one can already be broadcast.
     */
    public static boolean checkLocationForCount = true;

    private final Context context;
    private final FusedLocationProviderClient fusedLocationClient;
    private final Utilities utilities;
    /**
     * The newest fused fix; null until the first callback.
     */
    private Location location;

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // getLastLocation is the newest fix in the delivered batch.
            location = locationResult.getLastLocation();
            utilities.addLocationRouteHistory(location);
            locationCallCount++;
            // With the check on and the counts reset to 0, the first and second fixes only update
            // location and history. The third, at a count of 3, passes. Nothing here resets the
            // count, so every later fix passes too until Act_Home resets it.
            if (checkLocationForCount && locationCallCount < SETTLED_FIX_COUNT) {
                return;
            }
            // With two requests pending, the third fix broadcasts and leaves one pending, and the
            // fourth broadcasts and leaves none.
            if (locationRequestCount > 0) {
                locationRequestCount--;
                utilities.broadcastLocation(context, location.getLatitude(), location.getLongitude());
            }
            // Also reached when nothing was pending, so a fix that arrives after the last
            // broadcast stops the updates. The count never goes below 0, because it is only
            // lowered when it is positive.
            if (locationRequestCount == 0) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
            }
        }
    };

    public GetLocationUsingGoogleApi(Context context, Activity activity) {
        this.context = context;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        utilities = new Utilities(context);
    }

    /**
     * Updates and the settings check share this request, so the settings check asks for what the
     * updates need: high accuracy at a 5000 ms interval.
     */
    private static LocationRequest locationRequest() {
        return new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000).build();
    }

    public void mRequestLocationUpdates() {
        // The count goes up before registering, so a request whose registration fails for lack of
        // permission stays pending until some later fix answers it.
        locationRequestCount++;
        try {
            // Registering the same callback again replaces its earlier request instead of adding a
            // second stream, so several pending requests share one stream of fixes.
            fusedLocationClient.requestLocationUpdates(locationRequest(), locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when a location provider is on.
     */
    public boolean canGetLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Tells only whether a provider is switched on, not whether a fix exists or permission is
        // granted.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The newest fused fix; before any, the phone's last known GPS, then network, location.
     */
    public Location getLocation() {
        // Once a fused fix has arrived, it is always preferred over the system's last known ones,
        // however old it is.
        if (location != null) {
            return location;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // GPS is chosen over network when both exist; the result is null when neither has a
            // fix.
            return last != null ? last : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            // Without location permission this returns null, the same as having no fix.
            return null;
        }
    }

    /**
     * Where Play services is available, this asks its dialog to turn location on, started with
     * requestCode, and returns true. Otherwise it returns false and the caller shows its own.
     */
    public boolean enableGps(final Activity activity, final int requestCode) {
        // Any status other than SUCCESS counts as unavailable, including one that needs an update.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return false;
        }
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest()).setAlwaysShow(true).build();
        LocationServices.getSettingsClient(activity).checkLocationSettings(request)
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Only failures the user can resolve open the dialog. Other failures, and
                        // success when location is already on, do nothing here.
                        if (e instanceof ResolvableApiException) {
                            // The user's answer comes back to the activity's onActivityResult with
                            // requestCode.
                            try {
                                ((ResolvableApiException) e).startResolutionForResult(activity, requestCode);
                            } catch (IntentSender.SendIntentException sendException) {
                                sendException.printStackTrace();
                            }
                        }
                    }
                });
        // Returns before the check finishes, so true means only that the check was started, not
        // that location is on.
        return true;
    }
}
