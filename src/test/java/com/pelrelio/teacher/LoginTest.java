/*
 * Tests the PIN login against the fixture's devices/KEY record. launchLogin opens MainActivity2 on
 * the login form with a PIN filled in. login taps the button, runs queued work and returns the
 * latest toast, so null means no message. Each test edits the record or the network state to reach
 * one outcome and compares the toast with its string resource.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.control.SelectGroupFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class LoginTest extends AppFixture {
    /** Taps the login button; the latest toast. */
    String login(MainActivity2 activity) {
        activity.findViewById(R.id.btnLogin).performClick();
        idle();
        // Returns the latest toast text; it stays null when no toast was shown.
        return ShadowToast.getTextOfLatestToast();
    }

    // Right PIN and kind 1 -> the group list
    @Test
    public void rightPin() {
        MainActivity2 activity = launchLogin("1234");
        assertNull(login(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SelectGroupFragment);
    }

    // Wrong PIN, or the right PIN on a record not of kind 1 -> 3 and its message
    @Test
    public void wrongPin() {
        assertEquals(app.getString(R.string.login_wrongpin), login(launchLogin("9999")));
        // Resetting makes the next assert read the second login's toast, not the first one's.
        ShadowToast.reset();
        // Kind 0 on the same record makes the right PIN fail with the same message.
        db("devices/" + KEY + "/kind").w(0L);
        assertEquals(app.getString(R.string.login_wrongpin), login(launchLogin("1234")));
    }

    // No record under devices/<key> -> -2 and its message, and no -10 when the time-out passes
    @Test
    public void unknown() {
        db("devices/" + KEY).w(null);
        assertEquals(app.getString(R.string.login_unknown), login(launchLogin("1234")));
        // Passing 11 seconds of main looper time covers the login time-out; one toast in total
        // proves the time-out added none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // No active network -> -10 and its message
    @Test
    public void noNetwork() {
        MainActivity2 activity = launchLogin("1234");
        // The network is removed after the screen opens but before the tap, so only the login
        // attempt sees it missing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.login_nonetwork), login(activity));
    }
}
