/*
 * Posts to the server's check_update endpoint as soon as it is constructed, so making the object
 * is the whole call. When the reply says success and its version_code is greater than the
 * installed versionCode, it shows a dialog with Update, which opens the app's store listing, and
 * Later, which only closes it. A failure in the JSON or in the package lookup is only logged, and
 * network errors reach no listener.
 */
package com.renmenia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.renmenia.Class_Global;
import com.renmenia.R;

import org.json.JSONObject;

/**
 * This asks the server for the newest version code and, when the app's own is older, offers the
 * update on the app's store page.
 */
public class CheckUpdate {

    public CheckUpdate(final Context context, final Activity activity) {
        StringRequest postRequest = new StringRequest(Request.Method.POST, Class_Global.Base_Url + "check_update",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // The installed versionCode is read each time a reply arrives. For
                            // example, a reply of 12 against an installed 11 shows the dialog, and
                            // 11 against 11 does not.
                            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                            if (obj.getString("status").equals("success") && obj.getInt("version_code") > versionCode) {
                                // The dialog is built on the activity passed in, and that same
                                // activity starts the store page.
                                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                alert.setTitle(R.string.app_name)
                                        .setMessage("A new version of the app is available, please update it.")
                                        .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                                            }
                                        })
                                        .setNegativeButton("Later", null).setCancelable(false).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
        Class_Global.getRequestQueue(context).add(postRequest);
    }
}
