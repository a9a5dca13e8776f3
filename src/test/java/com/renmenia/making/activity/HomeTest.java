/*
 * Tests Act_Home through Phone. They cover the menu rows for logged-out, logged-in and punched-in
 * states, a stale punch date, the drawer button, restarting from the home row, and the back button
 * popping a screen before asking to exit. Each test gets its own TestServer, so requests the home
 * makes on start go to it.
 */
package com.renmenia.making.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.renmenia.Phone;
import com.renmenia.R;
import com.renmenia.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void startShowsTheMenuOfTheLoginState() throws Exception {
        Phone phone = new Phone().open();
        // Logged out, only LOGIN appears among the account rows; none of the work rows are shown.
        assertEquals(List.of("Home", "Products", "LOGIN", "Contact Us", "Notifications", "About Us", "Gallery"), phone.rows());
        assertEquals(View.GONE, phone.home.findViewById(R.id.ll_pinLocation).getVisibility());
        assertEquals(View.GONE, phone.home.findViewById(R.id.tv_navUserName).getVisibility());
        assertEquals("V 1.3", phone.text(R.id.tv_navUserNo));
        assertEquals("SOLUFEED", phone.text(R.id.tv_logo));
        // All six permissions are missing, and they are asked for in one prompt.
        assertEquals(6, shadowOf(phone.home).getLastRequestedPermission().requestedPermissions.length);

        // The same Phone is reused, so the state set here is stored before open starts a new home
        // that reads it.
        phone.loggedIn("").punchedIn().open();
        assertEquals(List.of("Home", "Products", "Dealer Enquiry", "Farmer", "Expenses Master", "LOGOUT", "OUT PUNCH",
                "Contact Us", "Notifications", "About Us", "Gallery"), phone.rows());
        assertEquals(View.VISIBLE, phone.home.findViewById(R.id.ll_pinLocation).getVisibility());
        assertEquals("Ravi", phone.text(R.id.tv_navUserName));

        // A punch from an earlier day is no punch, and the stored flag is cleared.
        phone.prefs().edit().putString("attend_date", "01-01-2020").commit();
        phone.open();
        assertEquals("IN PUNCH", phone.text(R.id.tv_in_out));
        // The default is true, so this passes only if the flag was stored as false, not when the
        // key is missing.
        assertFalse(phone.prefs().getBoolean("isAttend", true));
    }

    @Test
    public void menuButtonTogglesTheDrawer() throws Exception {
        Phone phone = new Phone().open();
        DrawerLayout drawer = phone.home.findViewById(R.id.drawer_layout);
        // The drawer opens from the right, so both checks use Gravity.RIGHT.
        phone.click(R.id.ll_menu);
        // Without settling, the drawer would still be mid-slide and neither check would hold.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        phone.click(R.id.ll_menu);
        settle(drawer);
        // isDrawerVisible is false only when the drawer is fully shut; a drawer still sliding
        // closed is not open but is still visible.
        assertFalse(drawer.isDrawerVisible(Gravity.RIGHT));
    }

    @Test
    public void homeRowRestartsTheHome() throws Exception {
        // Products is opened first, so the empty content below shows a fresh home and not one that
        // was never changed.
        Phone phone = new Phone().open().click(R.id.tr_products);
        Act_Home first = phone.home;
        phone.click(R.id.tr_home);
        assertTrue(first.isFinishing());
        // Compared by identity: phone.home must now be the newly started activity.
        assertTrue(phone.home != first);
        assertEquals(List.of(), phone.content());
    }

    @Test
    public void backPopsTheScreenThenAsksBeforeExit() throws Exception {
        Phone phone = new Phone().open().click(R.id.tr_products);
        assertEquals(List.of("Products"), phone.content());
        phone.home.onBackPressed();
        // The fragment pop runs on the main looper, so it must be idled before the content is
        // read.
        phone.settle();
        assertEquals(List.of(), phone.content());
        assertEquals("SOLUFEED", phone.text(R.id.tv_logo));

        // With nothing left to pop, back asks before closing the app.
        phone.home.onBackPressed();
        assertEquals("Are you sure to exit?", phone.dialogMessage());
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(phone.home.isFinishing());
    }

    /** The drawer slides: it is drawn frame by frame until it rests. */
    private static void settle(DrawerLayout drawer) {
        // 50 rounds of 20 ms give about 1 s of looper time; computeScroll is what moves the drawer
        // when it is drawn, so it is called by hand after each round.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }
}
