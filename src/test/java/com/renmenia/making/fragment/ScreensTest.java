/*
 * Tests that the menu rows open their screens through Act_Home's fragments. Farmer opens only
 * after an IN punch today. Dealer Enquiry opens Outlet Details straight away for user type "", but
 * for "Sales Officer" it goes through Pin Location, which needs location permission. Screens are
 * read through Phone.content.
 */
package com.renmenia.making.fragment;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.renmenia.Phone;
import com.renmenia.R;
import com.renmenia.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        Phone phone = new Phone().loggedIn("").open();
        // rows and titles are parallel: the screen for rows[i] must show titles[i] first.
        int[] rows = {R.id.tr_products, R.id.tr_about_us, R.id.btnAboutUs, R.id.tr_contactus, R.id.tr_notifications,
                R.id.tr_gallery, R.id.tr_expenses_master};
        String[] titles = {"Products", "About Us", "About Us", "Contact Us", "Notifications", "Gallery", "Expenses Master"};
        for (int i = 0; i < rows.length; i++) {
            phone.click(rows[i]);
            assertEquals(titles[i], phone.content().get(0));
            // The count stays 1 after every tap, so each screen replaces the last on the back
            // stack and does not pile up.
            assertEquals(1, phone.home.getSupportFragmentManager().getBackStackEntryCount());
        }
        // A fresh, logged-out phone still shows the contact text as the second item.
        assertEquals(phone.home.getString(R.string.contact_us), new Phone().open().click(R.id.tr_contactus).content().get(1));
    }

    @Test
    public void farmerOpensOnlyWhenPunchedInToday() throws Exception {
        Phone phone = new Phone().grantLocation().loggedIn("").open().click(R.id.tr_farmer);
        // Not punched in, the question is asked and no screen opens.
        assertEquals("Currently you don't have done IN Punch, Do it Now?", phone.dialogMessage());
        assertEquals(List.of(), phone.content());

        // The same phone with an IN punch today, reopened, now opens the farmer screen.
        phone.punchedIn().open().click(R.id.tr_farmer);
        assertEquals(List.of("Edit Farmer"), phone.content());
    }

    @Test
    public void dealerEnquiryOpensOutletDetailsOrPinLocation() throws Exception {
        Phone phone = new Phone().loggedIn("").open().click(R.id.tr_dealer_enquiry);
        assertEquals(List.of("Outlet Details", "Dealer"), phone.content());

        phone.loggedIn("Sales Officer").open().click(R.id.tr_dealer_enquiry);
        // Without location permission the pin screen is refused and a dialog is shown.
        assertEquals("Please allow location permission from setting and try again..!", phone.dialogMessage());
        phone.answer(AlertDialog.BUTTON_POSITIVE);
        // Answering the dialog still leaves no screen open.
        assertEquals(List.of(), phone.content());

        // This is tapped again without reopening, so permission and a fix given to the running
        // home are enough.
        phone.grantLocation().giveFix(18.5204, 73.8567).click(R.id.tr_dealer_enquiry);
        assertEquals(List.of("Pin Location", "Latitude: 18.5204\nLongitude: 73.8567", "Pin"), phone.content());
        phone.click(R.id.btnPin);
        // The pinned coordinates are carried into Outlet Details as its third item.
        assertEquals(List.of("Outlet Details", "Dealer", "Latitude: 18.5204\nLongitude: 73.8567"), phone.content());
    }
}
