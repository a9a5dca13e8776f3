/*
 * Tests the account flows: login success, failure and blank input, logout, the update check on
 * start, and sending phone details. Each test gets its own TestServer, whose replies are set
 * before the action that triggers a request. Server replies arrive asynchronously, so tests wait
 * on a visible change or on server.sent before asserting.
 */
package com.renmenia.making.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.renmenia.Phone;
import com.renmenia.R;
import com.renmenia.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Rule
    public final TestServer server = new TestServer();

    /**
     * Returns as soon as the button is tapped, without waiting for any reply; callers wait as they
     * need.
     */
    private Phone login(String userName, String password) throws Exception {
        Phone phone = new Phone().open().click(R.id.tr_login);
        ((EditText) phone.home.findViewById(R.id.et_userName)).setText(userName);
        ((EditText) phone.home.findViewById(R.id.et_password)).setText(password);
        return phone.click(R.id.btnLogin);
    }

    @Test
    public void loginStoresTheUserAndShowsTheLoggedInMenu() throws Exception {
        server.replies.put("login", "{\"status\":\"success\",\"user_id\":\"7\",\"user_name\":\"Ravi\",\"user_type\":\"Sales Officer\"}");
        Phone phone = login("ravi", "ravi123");
        // The label changes only once the reply has been handled, so waiting on it also waits for
        // the prefs.
        phone.waitFor(() -> phone.text(R.id.tv_login).equals("LOGOUT"));
        // Exactly these two fields, as typed: the request carries "ravi", while the stored name
        // below comes from the reply.
        assertEquals(Map.of("user_name", "ravi", "password", "ravi123"), server.sent("login").get(0));
        assertEquals("yes", phone.prefs().getString("is_login", ""));
        assertEquals("7", phone.prefs().getString("user_id", ""));
        assertEquals("Ravi", phone.prefs().getString("user_name", ""));
        assertEquals("Sales Officer", phone.prefs().getString("user_type", ""));
        // Logged in but not punched in, the menu offers IN PUNCH.
        assertTrue(phone.rows().contains("IN PUNCH"));
    }

    @Test
    public void failedOrEmptyLoginStoresNothing() throws Exception {
        server.replies.put("login", "{\"status\":\"error\"}");
        Phone phone = login("ravi", "wrong");
        phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Invalid user name or password..!", ShadowToast.getTextOfLatestToast());
        // Not even the key is stored, not just a value other than "yes".
        assertFalse(phone.prefs().contains("is_login"));

        // A blank password is rejected before any request, so the toast is already there without
        // waiting.
        login("ravi", " ");
        assertEquals("Please enter user name and password..!", ShadowToast.getTextOfLatestToast());
        // The count is still 1, from the first attempt only, which proves the blank one sent
        // nothing.
        assertEquals(1, server.sent("login").size());
    }

    @Test
    public void logoutClearsThePrefsAndShowsLogin() throws Exception {
        // While logged in, the login row logs out after asking.
        Phone phone = new Phone().loggedIn("").punchedIn().open().click(R.id.tr_login);
        assertEquals("Are you sure to logout?", phone.dialogMessage());
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        // Everything is cleared; the restarted home then stores that nobody is punched in.
        assertEquals(Map.of("isAttend", false), phone.prefs().getAll());
        assertEquals("LOGIN", phone.text(R.id.tv_login));
    }

    @Test
    public void updateIsOfferedOnlyForANewerVersion() throws Exception {
        Phone phone = new Phone().open();
        // Waits for the start's check, then 500 ms more so that a dialog, if one were coming,
        // would show.
        phone.waitFor(() -> server.sent("check_update").size() == 1);
        long end = System.currentTimeMillis() + 500;
        phone.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(phone.dialogMessage());

        server.replies.put("check_update", "{\"status\":\"success\",\"version_code\":14}");
        // A second open makes a new check, which now gets 14.
        phone.open().waitFor(() -> phone.dialogMessage() != null);
        assertEquals("A new version of the app is available, please update it.", phone.dialogMessage());
    }

    @Test
    public void mobileInfoIsSentForALoggedInUserOnly() throws Exception {
        Phone phone = new Phone().open();
        // The logged-out start has finished its requests before the logged-in one, so the single
        // update_mobile_info below came from the logged-in start.
        phone.waitFor(() -> server.sent("check_update").size() == 1);
        phone.loggedIn("Sales Officer").open().waitFor(() -> server.sent("update_mobile_info").size() > 0);
        Map<String, String> info = server.sent("update_mobile_info").get(0);
        assertEquals(1, server.sent("update_mobile_info").size());
        assertEquals("7", info.get("user_id"));
        assertEquals("Sales Officer", info.get("user_type"));
        // The same version as the "V 1.3" in the drawer.
        assertEquals("1.3", info.get("app_version"));
        // Model and Android version come from the Robolectric device, so only their presence is
        // checked.
        assertTrue(info.containsKey("model") && info.containsKey("android_version"));
    }
}
