/*
 * When constructed, posts the user's id and type with the phone's maker and model, the Android
 * release and the app's version name to update_mobile_info. A null or empty user id returns before
 * any request is made.
 */
package com.renmenia.utils;

import android.content.Context;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.renmenia.Class_Global;

import java.util.HashMap;
import java.util.Map;

/**
 * This sends the phone's details for the logged-in user to the server. With no user it sends
 * nothing.
 */
public class UpdateMobileInfo {

    public UpdateMobileInfo(final Context context, final String user_id, final String user_type) {
        if (user_id == null || user_id.equals("")) {
            return;
        }
        // Both listeners are null, so nothing reads the reply or handles an error.
        StringRequest postRequest = new StringRequest(Request.Method.POST, Class_Global.Base_Url + "update_mobile_info", null, null) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", user_id);
                params.put("user_type", user_type);
                params.put("model", Build.MANUFACTURER + " " + Build.MODEL);
                params.put("android_version", Build.VERSION.RELEASE);
                // If the package lookup fails, app_version is left out and the other fields are
                // still sent.
                try {
                    params.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        Class_Global.getRequestQueue(context).add(postRequest);
    }
}
