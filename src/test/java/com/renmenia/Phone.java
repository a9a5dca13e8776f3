/*
 * Drives the app under Robolectric. It stores a login and a punch in the SPECTRUM preferences,
 * grants location permissions, injects GPS fixes, launches the manifest's launcher activity, and
 * clicks views and dialog buttons. After each action, settle runs the main looper. When the home
 * has finished and started a new Act_Home, settle builds that one and points home at it, so a test
 * keeps reading the live screen. rows and content collect the visible texts of the menu and the
 * content frame.
 */
package com.renmenia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.renmenia.making.activity.Act_Home;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone under Robolectric, driven as a user drives it: the tests and the Start launcher
 * share it. `home` is the Act_Home on screen; a restart of the home is followed.
 */
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The date in the dd-MM-yyyy form that punchedIn writes to attend_date. It is fixed when the
     * class loads, so a run across midnight keeps the earlier day.
     */
    public static final String TODAY = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    public Act_Home home;

    public SharedPreferences prefs() {
        return app.getSharedPreferences("SPECTRUM", Context.MODE_PRIVATE);
    }

    /** The login state that the Login screen stores. */
    public Phone loggedIn(String userType) {
        // The same four keys that Fragment_Login writes on success, with user id 7.
        prefs().edit().putString("is_login", "yes").putString("user_id", "7").putString("user_name", "Ravi")
                .putString("user_type", userType).commit();
        return this;
    }

    /** An IN punch made today. */
    public Phone punchedIn() {
        // attend_date is set to TODAY, so the punch reads as one made today.
        prefs().edit().putBoolean("isAttend", true).putString("attend_date", TODAY).commit();
        return this;
    }

    public Phone grantLocation() {
        // Only the shadow application's grants change, and no permission prompt is shown.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return this;
    }

    /** A fix from the GPS provider, through the phone's LocationManager. */
    public Phone giveFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // simulateLocation sets the GPS provider's last known location and delivers it to the
        // listeners registered with the LocationManager.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        // The looper is idled so that listener callbacks queued on the main thread run before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Opens the activity that the manifest's MAIN/LAUNCHER intent names, as a launcher does. */
    public Phone open() throws Exception {
        // The launcher intent comes from the manifest, so a change of launcher activity is
        // followed; the cast fails if that activity is not an Act_Home.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        // setup takes the activity through create, start, resume and being visible before it is
        // returned.
        home = (Act_Home) Robolectric.buildActivity(activity.asSubclass(Act_Home.class), launch).setup().get();
        return settle();
    }

    public Phone click(int id) {
        // The view is looked up in the current home, so a click after a restart reaches the new
        // screen.
        home.findViewById(id).performClick();
        return settle();
    }

    /** Taps the button of the dialog on top: AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public Phone answer(int which) {
        // Uses the newest AlertDialog made, even if it is already closed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        return settle();
    }

    public String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog was made or when the newest one is no longer showing.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** Lets the time pass, as the location timeout needs. */
    public Phone wait(int seconds) {
        // idleFor moves the looper's clock forward, so posts that fall due within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        return settle();
    }

    /** Runs the main looper until the condition holds (server replies land there), 10 s at most. */
    public Phone waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock time bounds the wait, because Volley delivers from its own threads. After 10
        // s it returns without failing, so the caller's own assertion reports the miss.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            settle();
        }
        return this;
    }

    /** Runs what is queued, and follows the home to its restart. */
    public Phone settle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Only while the home is finishing, each started intent is taken in turn, and intents not
        // for Act_Home are dropped.
        while (home.isFinishing() && (next = shadowOf(home).getNextStartedActivity()) != null) {
            if (new ComponentName(home, Act_Home.class).equals(next.getComponent())) {
                // The new home is built from the intent that started it, so its extras reach it.
                home = Robolectric.buildActivity(Act_Home.class, next).setup().get();
                // Its startup work runs before the loop checks whether this home is finishing too.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return this;
    }

    public String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The labels of the menu rows that show. */
    public List<String> rows() {
        List<String> rows = new ArrayList<>();
        collect(home.findViewById(R.id.nav_view), rows, false);
        return rows;
    }

    /** The texts that the screen in content_frame shows. */
    public List<String> content() {
        List<String> texts = new ArrayList<>();
        collect(home.findViewById(R.id.content_frame), texts, true);
        return texts;
    }

    /**
     * Hidden views are skipped together with all of their children.
     */
    private static void collect(ViewGroup group, List<String> texts, boolean all) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            if (view.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (view instanceof TableRow) {
                // A TableRow counts as one menu row, labelled by its first child, which must be a
                // TextView; its other children are not read.
                texts.add(((TextView) ((TableRow) view).getChildAt(0)).getText().toString());
            } else if (view instanceof TextView && all && ((TextView) view).length() > 0) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                // Other groups are searched depth first, so texts come in layout order.
                collect((ViewGroup) view, texts, all);
            }
        }
    }
}
