/*
 * Runs the app from the command line by driving one Robolectric test from a plain main. main first
 * makes sure something listens on port 8091, starting AppServer as a child process if not. It
 * hands the steps to App through a system property and runs App with JUnitCore in the same JVM.
 * App opens the home screen once and applies each step in turn, waiting and printing the screen
 * after each. The server is stopped only if main started it, and the exit status reports whether
 * the run passed.
 */
package com.renmenia;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;

/**
 * Starts the app, not a test: the server stand-in (stubs/AppServer.java) unless it already runs,
 * then Act_Home on Robolectric through the manifest's launcher intent, with location granted and
 * a GPS fix given. Each argument is a step a user takes, and the screen is printed after each:
 * a view's id name taps it (tr_products), id=text types into a field (et_userName=ravi), a
 * dialog button's label taps it (Yes, IN), "wait" lets the location timeout pass, "back" presses
 * back.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        Process server = null;
        // A server that was already running is reused and left running at the end, because server
        // stays null.
        if (!listening()) {
            // The path is relative, so this works only from the project root; the child inherits
            // that working directory and the console through inheritIO.
            server = new ProcessBuilder("java", "stubs" + File.separator + "AppServer.java").inheritIO().start();
            // Polls at most 100 times, 100 ms apart, so about 10 s; if nothing listens by then the
            // run still goes ahead.
            for (int i = 0; i < 100 && !listening(); i++) {
                Thread.sleep(100);
            }
        }
        // JUnitCore.runClasses takes no arguments, so the steps travel through a property and are
        // split on spaces again in run; a text containing a space, as in et_userName=ravi kumar,
        // becomes two steps.
        System.setProperty("steps", String.join(" ", args));
        Result result = JUnitCore.runClasses(App.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        if (server != null) {
            server.destroy();
        }
        // The exit status is 0 only when App.run passed, so a calling script can test it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Any connection accepted on 8091 counts, whether or not it comes from AppServer.
     */
    private static boolean listening() {
        try (Socket socket = new Socket("localhost", 8091)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {

        @Test
        public void run() throws Exception {
            Phone phone = new Phone().grantLocation().giveFix(18.5204, 73.8567).open();
            print(phone, "start");
            for (String step : System.getProperty("steps").split(" ")) {
                // With no arguments the property is "", which splits to one empty step and is
                // skipped, so only the start screen is printed.
                if (step.isEmpty()) {
                    continue;
                }
                // The dialog is read before the step runs, so a label is matched against the
                // dialog showing at that moment.
                AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
                // "back" and "wait" are checked before dialog labels, so a button labelled either
                // of them cannot be tapped this way.
                if (step.equals("back")) {
                    phone.home.onBackPressed();
                } else if (step.equals("wait")) {
                    // Waits one past the stored timeout: 31 when locationTryTimeout is unset.
                    phone.wait(phone.prefs().getInt("locationTryTimeout", 30) + 1);
                } else if (dialog != null && dialog.isShowing() && step.equalsIgnoreCase(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString())) {
                    phone.answer(AlertDialog.BUTTON_POSITIVE);
                } else if (dialog != null && dialog.isShowing() && step.equalsIgnoreCase(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString())) {
                    phone.answer(AlertDialog.BUTTON_NEGATIVE);
                } else {
                    // The limit of 2 keeps any later '=' in the text, so a=b=c types "b=c".
                    String[] idAndText = step.split("=", 2);
                    // The id name is resolved at run time, so any id in the app's resources can be
                    // used as a step.
                    int id = phone.home.getResources().getIdentifier(idAndText[0], "id", phone.home.getPackageName());
                    if (idAndText.length == 2) {
                        ((EditText) phone.home.findViewById(id)).setText(idAndText[1]);
                    } else {
                        phone.click(id);
                    }
                }
                // Server replies land on the main looper.
                long end = System.currentTimeMillis() + 1500;
                // Waits a fixed 1.5 s of wall time after every step, whether or not a reply is
                // due.
                phone.waitFor(() -> System.currentTimeMillis() > end);
                print(phone, step);
            }
        }

        private static void print(Phone phone, String step) {
            System.out.println("== " + step + (phone.home.isFinishing() ? " (the app has closed)" : ""));
            System.out.println("title:   " + phone.text(R.id.tv_logo));
            System.out.println("menu:    " + phone.rows());
            System.out.println("version: " + phone.text(R.id.tv_navUserNo) + ", user: " + phone.text(R.id.tv_navUserName));
            System.out.println("screen:  " + phone.content());
            System.out.println("dialog:  " + phone.dialogMessage());
            System.out.println("toast:   " + ShadowToast.getTextOfLatestToast());
            // Resetting means the next print shows only a toast raised by the next step, or null.
            ShadowToast.reset();
        }
    }
}
