/*
 * Tests IN, OUT and pin-location punches, which post to add_in_out_details. They also cover an
 * error reply, an unreachable server, and GPS being off. Each punch first waits out the location
 * timeout, then posts the fixes and the route history, and the reply raises a toast. send waits
 * for that toast before reading what the server got. Each test starts a new home from a Phone that
 * has location granted, a fix and a logged-in user.
 */
package com.renmenia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.android.volley.NetworkDispatcher;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.renmenia.Class_Global;
import com.renmenia.Phone;
import com.renmenia.R;
import com.renmenia.TestServer;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PunchTest {

    @Rule
    public final TestServer server = new TestServer();
    /**
     * JUnit makes a new instance for each test, so every test starts with its own Phone.
     */
    private final Phone phone = new Phone().grantLocation().giveFix(18.5204, 73.8567).loggedIn("");

    /** Lets the location timeout pass, waits for the reply, and gives the form that the app sent. */
    private Map<String, String> send(int sends) throws Exception {
        // Cleared first, so a toast from an earlier step cannot end the wait early.
        ShadowToast.reset();
        // The reply is handled when its toast shows.
        phone.wait(31).waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // sends is how many punch forms the server should now hold, and the last of them is
        // returned; 0 means none is expected and gives null.
        return sends == 0 ? null : server.sent("add_in_out_details").get(sends - 1);
    }

    @Test
    public void inThenOutPunchSendsTheFixesAndTogglesAttendance() throws Exception {
        // The new fix is given after open, so the punch reports 18.53, 73.86 and not the first
        // fix.
        phone.open().giveFix(18.5300, 73.8600).click(R.id.tr_in_out).answer(AlertDialog.BUTTON_POSITIVE);
        Map<String, String> in = send(1);
        assertEquals("1", in.get("in_out_status"));
        assertEquals("7", in.get("user_id"));
        // "18.53" with no trailing zeros, as a double prints 18.5300.
        assertEquals("18.53", in.get("latitude"));
        assertEquals("73.86", in.get("longitude"));
        assertEquals("18.53", in.get("gpsLatitude"));
        // No network fix was given, so its latitude is sent as 0.0.
        assertEquals("0.0", in.get("networkLatitude"));
        assertEquals("0.0", in.get("differenceByAndroid"));
        // The history sent holds the fix used for the punch; the delta of 0 demands the exact
        // value.
        assertEquals(18.53, new JSONArray(in.get("locationHistoryString")).getJSONObject(0).getDouble("latitude"), 0);
        // The route history is emptied once the punch has been accepted.
        assertEquals("[]", new Utilities(phone.app).getLocationRouteHistory());
        assertTrue(phone.prefs().getBoolean("isAttend", false));
        assertEquals(Phone.TODAY, phone.prefs().getString("attend_date", ""));
        assertEquals("OUT PUNCH", phone.text(R.id.tv_in_out));

        phone.giveFix(18.5400, 73.8700).click(R.id.tr_in_out).answer(AlertDialog.BUTTON_POSITIVE);
        Map<String, String> out = send(2);
        assertEquals("2", out.get("in_out_status"));
        float[] metres = new float[1];
        // The start point is cast to float as the expected value is built from it; (18.53, 73.86)
        // to (18.54, 73.87) is about 1.5 km, checked to within 1 m.
        Location.distanceBetween((float) 18.53, (float) 73.86, 18.54, 73.87, metres);
        assertEquals(metres[0], Double.parseDouble(out.get("differenceByAndroid")), 1);
        assertEquals("IN PUNCH", phone.text(R.id.tv_in_out));
        // The sends and home starts share one queue, so its dispatcher threads do not pile up.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count() <= 4);
    }

    @Test
    public void pinLocationReportsWhenPunchedInElseAsksForIn() throws Exception {
        phone.open().click(R.id.ll_pinLocation);
        assertEquals("Currently you don't have done IN Punch, Do it Now?", phone.dialogMessage());
        // Answering No dismisses the question without punching.
        phone.answer(AlertDialog.BUTTON_NEGATIVE);

        phone.punchedIn().open().click(R.id.ll_pinLocation);
        // A pin report is sent with status "3", and the punch stays in with today's date.
        assertEquals("3", send(1).get("in_out_status"));
        assertTrue(phone.prefs().getBoolean("isAttend", false));
        assertEquals(Phone.TODAY, phone.prefs().getString("attend_date", ""));
    }

    @Test
    public void errorReplyOrNoServerChangesNothing() throws Exception {
        server.replies.put("add_in_out_details", "{\"status\":\"error\"}");
        phone.open().giveFix(18.5300, 73.8600);
        List<Request<?>> punches = new ArrayList<>();
        // Captures the punch request itself so its retry policy can be checked at the end;
        // matching on the URL skips the start's requests.
        Class_Global.getRequestQueue(phone.app).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("add_in_out_details")) {
                punches.add(request);
            }
        });
        // Taken before both failures; the same value at the end shows that neither cleared the
        // history.
        String history = new Utilities(phone.app).getLocationRouteHistory();
        phone.click(R.id.tr_in_out).answer(AlertDialog.BUTTON_POSITIVE);
        send(1);
        assertEquals("Internal Server Error, \n Please Try Again..!", ShadowToast.getTextOfLatestToast());

        server.stop();
        // Port 1 refuses the connection, so this punch never reaches a server.
        Class_Global.Base_Url = "http://localhost:1/";
        phone.click(R.id.tr_in_out).answer(AlertDialog.BUTTON_POSITIVE);
        // 0, because no new form reaches the server and only the toast is awaited.
        send(0);
        assertEquals("Internal Server Error, \n Please Try Again..!", ShadowToast.getTextOfLatestToast());
        assertEquals("IN PUNCH", phone.text(R.id.tv_in_out));
        assertFalse(phone.prefs().getBoolean("isAttend", false));
        assertEquals(history, new Utilities(phone.app).getLocationRouteHistory());
        // Only the first, error-answered punch ever arrived.
        assertEquals(1, server.sent("add_in_out_details").size());
        // A punch whose reply times out is not sent again: the server may have recorded it.
        assertThrows(TimeoutError.class, () -> punches.get(0).getRetryPolicy().retry(new TimeoutError()));
    }

    @Test
    public void gpsOffOpensTheLocationSettings() throws Exception {
        phone.open();
        // GPS is turned off after open, so only the punch tap meets it.
        shadowOf(phone.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.click(R.id.tr_in_out);
        assertEquals("Your GPS seems to be disabled, do you want to enable it?", phone.dialogMessage());
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        // The positive answer started the location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(phone.home).getNextStartedActivity().getAction());
    }
}
