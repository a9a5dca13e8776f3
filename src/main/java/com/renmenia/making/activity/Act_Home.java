/*
 * Acts as the app's home screen: it loads login and attendance state from the "SPECTRUM"
 * preferences, fills a right-side navigation drawer, and swaps fragments into content_frame when a
 * drawer row is tapped. Rows for logged-in users appear only when is_login is "yes". Punching in
 * or out, and sending the current position, share one path. refreshLocation registers
 * localBroadcastReceiver, shows a progress dialog with a timeout and starts location updates. The
 * receiver, or the timeout's fallback, then calls add_in_out_details, which posts to the server
 * and, on success, updates the stored attendance and location and restarts the activity. The
 * shared state between these steps is callAddInOutFunction, doSendCurrentLocation, isAttend,
 * dialog and the pdCanceller/progressRunnable pair.
 */
package com.renmenia.making.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.navigation.NavigationView;
import com.renmenia.Class_Global;
import com.renmenia.R;
import com.renmenia.making.fragment.Fragment_About_US;
import com.renmenia.making.fragment.Fragment_Category_Product;
import com.renmenia.making.fragment.Fragment_Contact_Us;
import com.renmenia.making.fragment.Fragment_Edit_Farmer;
import com.renmenia.making.fragment.Fragment_Expense_Master;
import com.renmenia.making.fragment.Fragment_Gallery;
import com.renmenia.making.fragment.Fragment_Login;
import com.renmenia.making.fragment.Fragment_Notifications;
import com.renmenia.making.fragment.Fragment_Outlet_Details;
import com.renmenia.making.fragment.Fragment_Pin_Location;
import com.renmenia.utils.CheckUpdate;
import com.renmenia.utils.GPSTracker;
import com.renmenia.utils.GetLocationUsingGoogleApi;
import com.renmenia.utils.UpdateMobileInfo;
import com.renmenia.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home activity; the drawer it controls opens and closes on the right edge, so each toggle uses
 * Gravity.RIGHT, or Gravity.END in onBack.
 */
public class Act_Home extends AppCompatActivity {

    /**
     * Request code that allowPermissions passes with its single batched permission request.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0x01;

    private DrawerLayout drawer;
    LinearLayout ll_menu;
    LinearLayout ll_pinLocation;
    TableRow tr_home;
    TableRow tr_products;
    TableRow tr_dealer_enquiry;
    TableRow tr_farmer;
    TableRow tr_expenses_master;
    TableRow tr_other_expenses;
    TableRow tr_login;
    TableRow tr_in_out;
    TableRow tr_contactus;
    TableRow tr_about_us;
    TableRow tr_notifications;
    TableRow tr_gallery;
    View view_home;
    View view_dealer_enquiry;
    View view_farmer;
    View view_expenses_master;
    View view_other_expenses;
    View view_login;
    View view_in_out;
    View view_contactus;
    View view_notifications;
    View view_about_us;
    TextView tv_logo;
    TextView tv_login;
    TextView tv_in_out;
    Button btnAboutUs;
    /**
     * Static, so other classes can read it without a reference to this activity; it is replaced on
     * every onCreate, and getParams reads its network and GPS coordinates when a punch is sent.
     */
    public static GPSTracker gpsTracker;

    /**
     * Loaded from preferences in onCreate, with "" when a key is missing. is_login is compared
     * with "yes", an empty user_type picks the outlet screen for dealer enquiry, and attend_date
     * holds the dd-MM-yyyy day of the last punch.
     */
    String is_login, user_type, user_id, user_name, attend_date;

    /**
     * True while an IN punch stands. The punch handlers re-read it from preferences before acting,
     * getParams uses it to pick the status, and the success handler stores its negation.
     */
    boolean isAttend;
    /**
     * Static and replaceable: getLocation builds a new instance whenever the current one cannot
     * supply a location.
     */
    public static GetLocationUsingGoogleApi getLocationUsingGoogleApi;
    /**
     * Filled only by getLocation; a value of exactly 0 on either axis is treated as not yet known
     * and triggers a retry.
     */
    double latitude, longitude;
    /**
     * One field serves both the location wait and the upload; add_in_out_details overwrites the
     * reference set by showDialog, which the receiver has already dismissed by then.
     */
    private ProgressDialog dialog;
    /**
     * Handler and runnable for the location timeout; the receiver removes the runnable when a real
     * location broadcast arrives first.
     */
    private Handler pdCanceller;
    private Runnable progressRunnable;
    /**
     * Request code used by the dealer enquiry flow and forwarded to enableGps through
     * openPinLocationFragment.
     */
    public static final int REQUEST_ID = 111;
    Utilities utilities;
    /**
     * In seconds, read from preferences with a default of 30; showDialog multiplies it by 1000, so
     * the default waits 30000 ms.
     */
    int locationTryTimeout;
    /**
     * Gate for the receiver: only while this is true does a location broadcast lead to an upload,
     * and the receiver resets it after one upload.
     */
    boolean callAddInOutFunction = false;
    /**
     * True for a position-only send from the pin button. getParams then sends status "3", and the
     * success handler leaves isAttend and attend_date unchanged.
     */
    boolean doSendCurrentLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xml_home);

        drawer = findViewById(R.id.drawer_layout);
        // All session and attendance state lives in this private preferences file; the same name
        // is used for every read and write in this class.
        SharedPreferences prefs = getSharedPreferences("SPECTRUM", MODE_PRIVATE);
        user_id = prefs.getString("user_id", "");
        user_name = prefs.getString("user_name", "");
        is_login = prefs.getString("is_login", "");
        user_type = prefs.getString("user_type", "");
        isAttend = prefs.getBoolean("isAttend", false);
        attend_date = prefs.getString("attend_date", "");
        locationTryTimeout = prefs.getInt("locationTryTimeout", 30);

        Calendar c = Calendar.getInstance();
        // Uses the same dd-MM-yyyy pattern as the stored attend_date, so a plain string equality
        // tells whether the last punch happened today.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        // Computed once at creation and captured by the click handlers, so their "today" checks
        // compare against this value rather than a fresh date.
        final String formattedDate = df.format(c.getTime());

        ll_pinLocation = findViewById(R.id.ll_pinLocation);
        // Pin button: checks GPS, then location permission, then attendance. With today's IN punch
        // it sends the current position only; otherwise it offers to punch in first.
        ll_pinLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Re-read on each click because the success handler of add_in_out_details
                    // writes this key, so the in-memory value may be older.
                    SharedPreferences prefs = getSharedPreferences("SPECTRUM", MODE_PRIVATE);
                    isAttend = prefs.getBoolean("isAttend", false);
                    final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    // GPS provider off: enableGps is tried first with request code 999, and the
                    // manual dialog appears only when it returns false.
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (!getLocationUsingGoogleApi.enableGps(Act_Home.this, 999)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Act_Home.this);
                            builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            // Opens the system location settings; nothing resumes
                                            // this flow afterwards, so the user must tap again
                                            // after returning.
                                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        // The dialog appears only when both fine and coarse location are denied;
                        // either one granted lets the flow continue.
                        if (ContextCompat.checkSelfPermission(Act_Home.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(Act_Home.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(Act_Home.this);
                            builder1.setMessage("Please allow location permission from setting and try again..!");
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {
                                        // The Ok button only closes the dialog; nothing is
                                        // requested from here.
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            AlertDialog alert = builder1.create();
                            alert.show();
                        } else {
                            // Already punched in today: a position-only send, which getParams
                            // reports as status "3" and which keeps the attendance keys.
                            if (isAttend && formattedDate.equals(attend_date)) {
                                doSendCurrentLocation = true;
                                refreshLocation();
                            } else {
                                // One listener handles both buttons; only BUTTON_POSITIVE ("IN")
                                // acts, and "Close" just lets the dialog dismiss.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // Cleared so the upload counts as a punch; with
                                            // isAttend false here, getParams sends status "1".
                                            doSendCurrentLocation = false;
                                            refreshLocation();
                                        }
                                    }
                                };
                                AlertDialog.Builder alert = new AlertDialog.Builder(Act_Home.this);
                                alert.setMessage("Currently you don't have done IN Punch, Do it Now?")
                                        .setPositiveButton("IN", dialogClickListener).setNegativeButton("Close", dialogClickListener).setCancelable(true).setTitle("Exit").show();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the checks above is only printed, and the click does nothing
                    // further.
                    e.printStackTrace();
                }
            }
        });

        // The helpers are created before getLocation, which reads getLocationUsingGoogleApi on its
        // first line.
        getLocationUsingGoogleApi = new GetLocationUsingGoogleApi(Act_Home.this, Act_Home.this);
        gpsTracker = new GPSTracker(Act_Home.this);
        utilities = new Utilities(Act_Home.this);
        // First attempt to fill latitude and longitude; it may leave them at 0 until a later call
        // succeeds.
        getLocation();

        ll_menu = findViewById(R.id.ll_menu);
        tv_logo = findViewById(R.id.tv_logo);
        btnAboutUs = findViewById(R.id.btnAboutUs);
        // The menu button toggles the drawer: it closes it if it is open and opens it otherwise.
        ll_menu.setVisibility(View.VISIBLE);
        ll_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.RIGHT))
                    drawer.closeDrawer(Gravity.RIGHT);
                else
                    drawer.openDrawer(Gravity.RIGHT);
            }
        });
        btnAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Class_Global.ll_appbar is assigned further down in onCreate, after this listener
                // is set; that is enough because the listener runs only on a later click.
                Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                drawer.closeDrawer(Gravity.RIGHT);
                Fragment frg;
                frg = new Fragment_About_US();
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                // Drawer pattern used by every screen here: pop the whole back stack inclusively,
                // then replace and add one entry, so the stack depth is always 1 afterwards, which
                // onBack relies on to restore the home title.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, frg);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        // Stored in a static field so fragments and listeners can show or hide this activity's app
        // bar; it is reassigned on every onCreate.
        Class_Global.ll_appbar = findViewById(R.id.ll_appbar);
        // View.setElevation exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            Class_Global.ll_appbar.setElevation(0);
        NavigationView nav_view = findViewById(R.id.nav_view);
        TextView tv_userName = nav_view.findViewById(R.id.tv_navUserName);
        TextView tv_navUserNo = nav_view.findViewById(R.id.tv_navUserNo);
        tv_navUserNo.setText("V 1.3");

        // The name row is hidden when the stored name is null, empty or only whitespace.
        if (user_name != null && user_name.trim().length() > 0) {
            tv_userName.setText(user_name);
        } else {
            tv_userName.setVisibility(View.GONE);
        }

        tr_home = nav_view.findViewById(R.id.tr_home);
        tr_products = nav_view.findViewById(R.id.tr_products);
        tr_dealer_enquiry = nav_view.findViewById(R.id.tr_dealer_enquiry);
        tr_farmer = nav_view.findViewById(R.id.tr_farmer);
        tr_expenses_master = nav_view.findViewById(R.id.tr_expenses_master);
        tr_other_expenses = nav_view.findViewById(R.id.tr_other_expenses);
        tr_login = nav_view.findViewById(R.id.tr_login);
        tr_contactus = nav_view.findViewById(R.id.tr_contactus);
        tr_in_out = nav_view.findViewById(R.id.tr_in_out);
        tr_notifications = nav_view.findViewById(R.id.tr_notifications);
        tr_about_us = nav_view.findViewById(R.id.tr_about_us);
        tr_gallery = nav_view.findViewById(R.id.tr_gallery);


        view_home = nav_view.findViewById(R.id.view_home);
        view_dealer_enquiry = nav_view.findViewById(R.id.view_dealer_enquiry);
        view_farmer = nav_view.findViewById(R.id.view_farmer);
        view_expenses_master = nav_view.findViewById(R.id.view_expenses_master);
        view_other_expenses = nav_view.findViewById(R.id.view_other_expenses);
        view_login = nav_view.findViewById(R.id.view_login);
        view_contactus = nav_view.findViewById(R.id.view_contact_us);
        view_in_out = nav_view.findViewById(R.id.view_in_out);
        view_notifications = nav_view.findViewById(R.id.view_notification);
        view_about_us = nav_view.findViewById(R.id.view_about_us);
        tv_login = nav_view.findViewById(R.id.tv_login);
        tv_in_out = nav_view.findViewById(R.id.tv_in_out);

        // An IN punch from today shows the OUT label. Otherwise isAttend is reset both in memory
        // and in preferences, so a punch left open from an earlier day counts as not punched in.
        if (isAttend && formattedDate.equals(attend_date)) {
            tv_in_out.setText("OUT PUNCH");
        } else {
            tv_in_out.setText("IN PUNCH");
            isAttend = false;
            SharedPreferences.Editor editor = getSharedPreferences("SPECTRUM", MODE_PRIVATE).edit();
            editor.putBoolean("isAttend", false);
            // commit writes synchronously, so the reset is stored before any handler re-reads
            // isAttend.
            editor.commit();
        }
        // Rows meant for logged-in users start hidden; the is_login check below shows them again
        // for a logged-in session.
        tr_farmer.setVisibility(View.GONE);
        view_farmer.setVisibility(View.GONE);

        tr_expenses_master.setVisibility(View.GONE);
        view_expenses_master.setVisibility(View.GONE);

        tr_in_out.setVisibility(View.GONE);
        view_in_out.setVisibility(View.GONE);

        tr_other_expenses.setVisibility(View.GONE);
        view_other_expenses.setVisibility(View.GONE);

        // The home row toggles the drawer, then starts a fresh Act_Home and finishes this one, so
        // all state is reloaded from preferences.
        tr_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(Gravity.RIGHT))
                    drawer.closeDrawer(Gravity.RIGHT);
                else
                    drawer.openDrawer(Gravity.RIGHT);
                ll_menu.setVisibility(View.VISIBLE);
                Intent intent = new Intent(Act_Home.this, Act_Home.class);
                startActivity(intent);
                finish();
            }
        });
        tr_products.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                drawer.closeDrawer(Gravity.RIGHT);
                Fragment frg;
                frg = new Fragment_Category_Product();
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, frg);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        tr_dealer_enquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                drawer.closeDrawer(Gravity.RIGHT);
                Fragment frg;
                Bundle bundle = new Bundle();
                bundle.putString("type", "Dealer");
                // An empty user_type opens the outlet details fragment straight away. Any other
                // value goes through openPinLocationFragment, which checks GPS and permission
                // first. Both fragments receive type "Dealer".
                if (user_type.equals("")) {
                    frg = new Fragment_Outlet_Details();
                    frg.setArguments(bundle);
                    final FragmentManager fragmentManager = getSupportFragmentManager();
                    final FragmentTransaction ft = fragmentManager.beginTransaction();
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.replace(R.id.content_frame, frg);
                    ft.addToBackStack(null);
                    ft.commit();
                } else {
                    frg = new Fragment_Pin_Location();
                    frg.setArguments(bundle);
                    openPinLocationFragment(frg, REQUEST_ID);
                }
            }
        });

        // Farmer row: uses the same GPS and permission gates as the pin button. With today's IN
        // punch it opens the farmer edit screen; otherwise it offers an IN punch instead.
        tr_farmer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-read for the same reason as in the pin handler: a punch may have changed the
                // stored value since onCreate.
                SharedPreferences prefs = getSharedPreferences("SPECTRUM", MODE_PRIVATE);
                isAttend = prefs.getBoolean("isAttend", false);

                Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                drawer.closeDrawer(Gravity.RIGHT);
                try {
                    final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (!getLocationUsingGoogleApi.enableGps(Act_Home.this, 999)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Act_Home.this);
                            builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(Act_Home.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(Act_Home.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(Act_Home.this);
                            builder1.setMessage("Please allow location permission from setting and try again..!");
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            AlertDialog alert = builder1.create();
                            alert.show();
                        } else {
                            if (isAttend && formattedDate.equals(attend_date)) {
                                Fragment frg;
                                frg = new Fragment_Edit_Farmer();
                                final FragmentManager fragmentManager = getSupportFragmentManager();
                                final FragmentTransaction ft = fragmentManager.beginTransaction();
                                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                ft.replace(R.id.content_frame, frg);
                                ft.addToBackStack(null);
                                ft.commit();
                            } else {
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            // Same punch path as the pin button's "IN" choice;
                                            // getParams picks the status from isAttend.
                                            doSendCurrentLocation = false;
                                            refreshLocation();
                                        }
                                    }
                                };
                                AlertDialog.Builder alert = new AlertDialog.Builder(Act_Home.this);
                                alert.setMessage("Currently you don't have done IN Punch, Do it Now?")
                                        .setPositiveButton("IN", dialogClickListener).setNegativeButton("Close", dialogClickListener).setCancelable(true).setTitle("Exit").show();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tr_expenses_master.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                drawer.closeDrawer(Gravity.RIGHT);
                Fragment frg;
                frg = new Fragment_Expense_Master();
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, frg);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        // Login row: for a logged-in session it confirms logout; otherwise it opens the login
        // fragment.
        tr_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (is_login.equals("yes")) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                SharedPreferences.Editor editor = getSharedPreferences("SPECTRUM", MODE_PRIVATE).edit();
                                // clear removes every key in the file, including isAttend and the
                                // last coordinates, so the restarted activity shows LOGIN and the
                                // next distance is reported as 0.
                                editor.clear();
                                editor.commit();
                                Intent intent = new Intent(Act_Home.this, Act_Home.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    };
                    AlertDialog.Builder alert = new AlertDialog.Builder(Act_Home.this);
                    alert.setMessage("Are you sure to logout?")
                            .setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).setCancelable(false).setTitle("Exit").show();
                } else {
                    Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                    drawer.closeDrawer(Gravity.RIGHT);
                    Fragment frg;
                    frg = new Fragment_Login();
                    final FragmentManager fragmentManager = getSupportFragmentManager();
                    final FragmentTransaction ft = fragmentManager.beginTransaction();
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.replace(R.id.content_frame, frg);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
        tr_contactus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                drawer.closeDrawer(Gravity.RIGHT);
                Fragment frg;
                frg = new Fragment_Contact_Us();
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, frg);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        tr_about_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                drawer.closeDrawer(Gravity.RIGHT);
                Fragment frg;
                frg = new Fragment_About_US();
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, frg);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        tr_notifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                drawer.closeDrawer(Gravity.RIGHT);
                Fragment frg;
                frg = new Fragment_Notifications();
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, frg);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        // In/out row: the same GPS and permission gates as the other punch actions, then a Yes/No
        // confirmation whose wording follows the stored isAttend.
        tr_in_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getSharedPreferences("SPECTRUM", MODE_PRIVATE);
                isAttend = prefs.getBoolean("isAttend", false);
                Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                drawer.closeDrawer(Gravity.RIGHT);

                try {
                    final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (!getLocationUsingGoogleApi.enableGps(Act_Home.this, 999)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Act_Home.this);
                            builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                                    .setCancelable(false)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(Act_Home.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(Act_Home.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(Act_Home.this);
                            builder1.setMessage("Please allow location permission from setting and try again..!");
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(
                                    "Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                            AlertDialog alert = builder1.create();
                            alert.show();
                        } else {
                            String msg;
                            // Uses the stored isAttend alone, without a date check; onCreate has
                            // already cleared it when the stored date was not today.
                            if (isAttend) {
                                msg = "Out";
                            } else {
                                msg = "In";
                            }

                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // A confirmed punch: getParams sends "2" when isAttend is
                                        // true and "1" otherwise, and the success handler flips
                                        // the stored value.
                                        doSendCurrentLocation = false;
                                        refreshLocation();
                                    }
                                }
                            };
                            AlertDialog.Builder alert = new AlertDialog.Builder(Act_Home.this);
                            alert.setMessage("Are you sure you want to " + msg + "?")
                                    .setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).setCancelable(false).setTitle("Exit").show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tr_gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class_Global.ll_appbar.setVisibility(View.VISIBLE);
                drawer.closeDrawer(Gravity.RIGHT);
                Fragment frg;
                frg = new Fragment_Gallery();
                final FragmentManager fragmentManager = getSupportFragmentManager();
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ft.replace(R.id.content_frame, frg);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Shows the pin button, the LOGOUT label and the logged-in rows only when is_login is
        // exactly "yes"; any other value, including "", gives the logged-out layout.
        if (is_login.equals("yes")) {
            ll_pinLocation.setVisibility(View.VISIBLE);
            tv_login.setText("LOGOUT");
            tr_farmer.setVisibility(View.VISIBLE);
            view_farmer.setVisibility(View.VISIBLE);

            tr_expenses_master.setVisibility(View.VISIBLE);
            view_expenses_master.setVisibility(View.VISIBLE);

            tr_in_out.setVisibility(View.VISIBLE);
            view_in_out.setVisibility(View.VISIBLE);
            tr_dealer_enquiry.setVisibility(View.VISIBLE);
            view_dealer_enquiry.setVisibility(View.VISIBLE);

        } else {
            ll_pinLocation.setVisibility(View.GONE);
            tv_login.setText("LOGIN");
            tr_farmer.setVisibility(View.GONE);
            view_farmer.setVisibility(View.GONE);

            tr_expenses_master.setVisibility(View.GONE);
            view_expenses_master.setVisibility(View.GONE);

            tr_in_out.setVisibility(View.GONE);
            view_in_out.setVisibility(View.GONE);

            tr_dealer_enquiry.setVisibility(View.GONE);
            view_dealer_enquiry.setVisibility(View.GONE);
        }
        // Permissions are requested after the UI is built, so the request does not hold up the
        // screen setup.
        allowPermissions();
        if (getIntent().getExtras() != null) {
            getIntent().getExtras().getBundle("fromNotifications");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the receiver if a punch flow left it registered; the wrapper swallows the
        // exception Android throws when it was not registered.
        unregisterReceiver();
    }

    /**
     * Also called from both Volley listeners; because the exception is caught, calling it when the
     * receiver is already unregistered is harmless.
     */
    public void unregisterReceiver() {
        try {
            unregisterReceiver(localBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows frg only when GPS is on and at least one location permission is granted, using the
     * same cleared-stack transaction as the drawer rows. If either check fails, frg is dropped and
     * the user must choose the row again.
     */
    public void openPinLocationFragment(Fragment frg, int requestId) {
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // requestId is passed through to enableGps; the manual dialog appears only when
                // enableGps returns false.
                if (!getLocationUsingGoogleApi.enableGps(Act_Home.this, requestId)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Act_Home.this);
                    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                if (ContextCompat.checkSelfPermission(Act_Home.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Act_Home.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    AlertDialog.Builder builder1 = new AlertDialog.Builder(Act_Home.this);
                    builder1.setMessage("Please allow location permission from setting and try again..!");
                    builder1.setCancelable(false);
                    builder1.setPositiveButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });
                    AlertDialog alert = builder1.create();
                    alert.show();
                } else {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ft.replace(R.id.content_frame, frg);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks six permissions and asks for all the missing ones in one system request. For example,
     * if only CALL_PHONE is denied, the array holds that single entry.
     */
    private void allowPermissions() {
        int callPhone = ContextCompat.checkSelfPermission(Act_Home.this, Manifest.permission.CALL_PHONE);
        int readExternalStorage = ContextCompat.checkSelfPermission(Act_Home.this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStorage = ContextCompat.checkSelfPermission(Act_Home.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int accessFineLocation = ContextCompat.checkSelfPermission(Act_Home.this, Manifest.permission.ACCESS_FINE_LOCATION);
        int accessCoarseLocation = ContextCompat.checkSelfPermission(Act_Home.this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int readPhoneState = ContextCompat.checkSelfPermission(Act_Home.this, Manifest.permission.READ_PHONE_STATE);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (readExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (callPhone != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CALL_PHONE);
        }
        if (accessFineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (accessCoarseLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        // Nothing is requested when every permission is already granted.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Neither helper instance is kept; only the constructor calls happen here, once creation
        // is complete.
        new CheckUpdate(Act_Home.this, Act_Home.this);
        SharedPreferences prefs = getSharedPreferences("SPECTRUM", MODE_PRIVATE);
        // user_id is re-read from preferences, while user_type keeps the value loaded in onCreate.
        user_id = prefs.getString("user_id", "");
        new UpdateMobileInfo(Act_Home.this, user_id, user_type);
    }

    /**
     * Copies the helper's location into the fields when it has one, and otherwise replaces the
     * helper. If either coordinate is still 0, it tries once more with the possibly new helper.
     * For example, if the helper returns null twice, two new helpers are built and latitude and
     * longitude keep their previous values.
     */
    public void getLocation() {
        if (getLocationUsingGoogleApi != null && getLocationUsingGoogleApi.canGetLocation() && getLocationUsingGoogleApi.getLocation() != null) {
            latitude = getLocationUsingGoogleApi.getLocation().getLatitude();
            longitude = getLocationUsingGoogleApi.getLocation().getLongitude();
        } else {
            getLocationUsingGoogleApi = new GetLocationUsingGoogleApi(Act_Home.this, Act_Home.this);
        }
        // A real coordinate of exactly 0 on one axis also triggers this second attempt.
        if (latitude == 0 || longitude == 0) {
            if (getLocationUsingGoogleApi != null && getLocationUsingGoogleApi.canGetLocation() && getLocationUsingGoogleApi.getLocation() != null) {
                latitude = getLocationUsingGoogleApi.getLocation().getLatitude();
                longitude = getLocationUsingGoogleApi.getLocation().getLongitude();
            } else {
                getLocationUsingGoogleApi = new GetLocationUsingGoogleApi(Act_Home.this, Act_Home.this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    public void onBack() {
        // Closing the drawer does not use up the back press; the same press then goes on to the
        // back-stack logic below.
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        // Empty back stack: the home content is showing, so back asks to exit and finishes only on
        // "Yes".
        if (count == 0) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                    }
                }
            };
            AlertDialog.Builder alert = new AlertDialog.Builder(Act_Home.this);
            alert.setMessage("Are you sure to exit?")
                    .setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).setCancelable(false).setTitle("Exit").show();
        } else {
            // One entry means the next pop returns to the home content, so the menu and the home
            // title are restored first.
            if (count == 1) {
                ll_menu.setVisibility(View.VISIBLE);
                tv_logo.setText("SOLUFEED");
            } else {
                // Reads the name of the top entry, the one about to be popped. The drawer handlers
                // add entries with a null name, so this branch changes the title only for named
                // entries.
                String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
                if (name != null && name.equals("Products")) {
                    tv_logo.setText("Products");
                }
            }
            fragmentManager.popBackStack();
        }
    }

    /**
     * Shows a blocking progress dialog and posts a form to Base_Url + "add_in_out_details". Volley
     * calls getParams when it builds the body, after this method returns, so doSendCurrentLocation
     * and isAttend are read at send time.
     */
    private void add_in_out_details(final double latitude, final double longitude) {
        dialog = new ProgressDialog(Act_Home.this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Loading..!");
        dialog.setCancelable(false);
        dialog.show();
        StringRequest postRequest = new StringRequest(Request.Method.POST, Class_Global.Base_Url + "add_in_out_details",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both outcomes dismiss the dialog and unregister the receiver, so later
                        // location broadcasts do not reach this activity.
                        dialog.dismiss();
                        unregisterReceiver();
                        try {
                            JSONObject obj = new JSONObject(response);
                            String status = obj.getString("status");
                            // Only a "success" status calls truncateDatabase and updates the
                            // stored state; "error" shows a toast, and any other status does
                            // nothing more.
                            if (status.equals("success")) {
                                utilities.truncateDatabase();
                                Toast.makeText(Act_Home.this, "Record Submitted Successfully.!", Toast.LENGTH_SHORT).show();
                                try {
                                    Calendar c = Calendar.getInstance();
                                    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                                    final String formattedDate = df.format(c.getTime());
                                    SharedPreferences.Editor editor = getSharedPreferences("SPECTRUM", MODE_PRIVATE).edit();
                                    // Only a punch toggles attendance. For example, with isAttend
                                    // false the post sends "1" and stores true with today's date;
                                    // the next punch sends "2" and stores false. A position-only
                                    // send keeps both keys.
                                    if (!doSendCurrentLocation) {
                                        editor.putBoolean("isAttend", !isAttend);
                                        editor.putString("attend_date", formattedDate);
                                    }
                                    // Stored on every success, position-only sends included; the
                                    // next getParams measures the distance from these values.
                                    editor.putFloat("lastLatitude", (float)latitude);
                                    editor.putFloat("lastLongitude", (float)longitude);
                                    editor.commit();
                                    // Restarts the activity so the drawer labels and visibility
                                    // are rebuilt from the updated preferences.
                                    Intent intent = new Intent(Act_Home.this, Act_Home.class);
                                    startActivity(intent);
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (status.equals("error")) {
                                Toast.makeText(Act_Home.this, "Internal Server Error, \n Please Try Again..!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON, or that has no "status" key, is only
                            // printed; the dialog has already been dismissed.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures and the 60-second timeout end here with the same toast
                        // as a server "error".
                        dialog.dismiss();
                        unregisterReceiver();
                        Toast.makeText(Act_Home.this, "Internal Server Error, \n Please Try Again..!", Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String inOutStatus;
                // Status chosen at send time: "3" for a position-only send, otherwise "2" when
                // isAttend is true and "1" when it is false.
                if (doSendCurrentLocation) {
                    inOutStatus = "3";
                } else {
                    if (isAttend) {
                        inOutStatus = "2";
                    } else {
                        inOutStatus = "1";
                    }
                }

                // Locations with an empty provider name, used only as coordinate holders for
                // distanceTo.
                Location lastLocation = new Location("");
                Location currentLocation = new Location("");
                currentLocation.setLatitude(latitude);
                currentLocation.setLongitude(longitude);

                SharedPreferences prefs = getSharedPreferences("SPECTRUM", MODE_PRIVATE);
                lastLocation.setLatitude(prefs.getFloat("lastLatitude", 0));
                lastLocation.setLongitude(prefs.getFloat("lastLongitude", 0));
                double distanceInMeters = 0.0;
                // The distance is computed only when a previous latitude is stored, so the first
                // send, or the first after logout clears preferences, reports 0.0; distanceTo
                // returns metres.
                if (lastLocation.getLatitude() != 0)
                    distanceInMeters = lastLocation.distanceTo(currentLocation);

                // Route history from utilities is sent as one string; after a success,
                // truncateDatabase is called.
                String locationHistoryString = utilities.getLocationRouteHistory();
                params.put("user_id", user_id);
                params.put("in_out_status", inOutStatus);
                params.put("latitude", String.valueOf(latitude));
                params.put("longitude", String.valueOf(longitude));
                // Separate network and GPS readings from gpsTracker are sent along with the
                // coordinates chosen for the punch.
                params.put("networkLatitude", String.valueOf(gpsTracker.getNetworkLatitude()));
                params.put("networkLongitude", String.valueOf(gpsTracker.getNetworkLongitude()));
                params.put("gpsLatitude", String.valueOf(gpsTracker.getGPSLatitude()));
                params.put("gpsLongitude", String.valueOf(gpsTracker.getGPSLongitude()));
                params.put("differenceByAndroid", String.valueOf(distanceInMeters));
                params.put("locationHistoryString", locationHistoryString);
                // The address is looked up inside getParams, when Volley builds the request body.
                params.put("geoAddress", Class_Global.getGeoAddress(Act_Home.this, latitude, longitude));
                return params;
            }
        };
        // The socket timeout is 60000 ms. A timed-out attempt is not sent again, as the server
        // may have recorded the punch already.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Every request goes through the app's one queue.
        RequestQueue requestQueue = Class_Global.getRequestQueue(Act_Home.this);
        requestQueue.add(postRequest);
    }

    /**
     * Shows a non-cancelable dialog and arms the timeout, so the user waits for either a location
     * broadcast or the fallback.
     */
    private void showDialog() {
        dialog = new ProgressDialog(Act_Home.this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage("Getting your current location..!");
        dialog.setCancelable(false);
        dialog.show();

        // After the timeout, fall back to the last known location if no broadcast arrived
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The isShowing check skips the fallback once the receiver has dismissed the
                    // dialog; removeCallbacks in the receiver normally prevents this run
                    // altogether.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        getLocation();
                        // Broadcasts the fallback coordinates from getLocation, which may still be
                        // 0 if no location was ever obtained.
                        utilities.broadcastLocation(Act_Home.this, latitude, longitude);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // new Handler() binds to the calling thread's looper, here the main thread, so the
        // runnable can touch the dialog.
        pdCanceller = new Handler();
        // The delay is in milliseconds: with the default of 30 seconds, this posts 30000.
        pdCanceller.postDelayed(progressRunnable, (locationTryTimeout * 1000));
    }

    /**
     * Cancels any pending timeout first, so the fallback cannot start a second upload. While
     * callAddInOutFunction is true it uploads the broadcast coordinates once, then clears the flag
     * so later broadcasts in the same registration are ignored.
     */
    BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (progressRunnable != null && pdCanceller != null) {
                    pdCanceller.removeCallbacks(progressRunnable);
                }

                if (callAddInOutFunction) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Locals that shadow the fields; missing extras default to 0, and the fields
                    // are not updated from the broadcast.
                    double latitude = intent.getDoubleExtra("latitude", 0);
                    double longitude = intent.getDoubleExtra("longitude", 0);

                    add_in_out_details(latitude, longitude);

                    callAddInOutFunction = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registers the receiver, shows the waiting dialog, resets the static counters of
     * GetLocationUsingGoogleApi, starts location updates and, as its last step, sets
     * callAddInOutFunction.
     */
    private void refreshLocation() {
        try {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app with the
            // BROADCAST_NAME action; a registration failure is printed and the flow still
            // continues.
            ContextCompat.registerReceiver(Act_Home.this, localBroadcastReceiver,
                    new IntentFilter(Class_Global.BROADCAST_NAME), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showDialog();
        // The static counters and flag are reset before mRequestLocationUpdates, so each attempt
        // starts from zero.
        GetLocationUsingGoogleApi.locationCallCount = 0;
        GetLocationUsingGoogleApi.locationRequestCount = 0;
        GetLocationUsingGoogleApi.checkLocationForCount = true;
        getLocationUsingGoogleApi.mRequestLocationUpdates();
        callAddInOutFunction = true;
    }
}
