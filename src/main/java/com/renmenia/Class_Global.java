/*
 * Holds what the screens share: one request queue that every server call goes through, the base
 * URL that each endpoint is appended to, the name of the location broadcast, and a reverse
 * geocoding helper. The queue is made on first use and kept static, so every caller reuses the
 * same one.
 */
package com.renmenia;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

/**
 * Values and helpers that the screens share.
 */
public class Class_Global {

    /**
     * The home screen's app bar. Act_Home sets it in onCreate, and the menu handlers show it.
     */
    public static AppBarLayout ll_appbar;
    /**
     * The app's server, the stand-in in stubs/ on this machine's loopback. Every endpoint is
     * appended to it.
     */
    public static String Base_Url = "http://localhost:8091/";
    /**
     * The action of the location broadcast that Utilities sends and Act_Home receives.
     */
    public static final String BROADCAST_NAME = "com.renmenia.LOCATION_UPDATE";
    /**
     * Null until the first getRequestQueue call; from then on every caller gets this same
     * instance.
     */
    private static RequestQueue requestQueue;

    /**
     * The one queue that every request to the server goes through. It is made on first use and
     * runs as long as the app does.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        // The check and the creation both run under the class lock, so two threads calling at once
        // still make only one queue.
        if (requestQueue == null) {
            // The application context is passed instead of the caller's, so the static queue does
            // not hold on to an activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * This gives the first address line that Android's Geocoder finds for the point, or an empty
     * string when it finds none.
     */
    public static String getGeoAddress(Context context, double latitude, double longitude) {
        try {
            // Only one result is asked for, since only the first line of the first address is
            // used.
            List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when there is no match, when the first line is null, or when the lookup throws,
        // for example on an I/O failure. Callers get an empty string, never null.
        return "";
    }
}
