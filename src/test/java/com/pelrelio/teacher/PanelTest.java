/*
 * Tests the group panel of MainActivity2 against the 3A run in the fixture database. Panel buttons
 * write command fields under each target student's node. Those fields and the student devices' own
 * writes feed back into Student objects, the status counters and the shared AppState states. open
 * adds students and marks some present through pr. press clears one field, taps a button and reads
 * that field back, so each value comes from that single tap.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.model.LockMode;
import com.pelrelio.teacher.model.Student;
import com.pelrelio.teacher.state.AppState;

import org.junit.Test;

import java.time.Duration;

public class PanelTest extends AppFixture {
    static final String RUN = "rungroups/school1/010203/3A/";

    /** Opens 3A with extra students of that group and marks the given ones present. */
    MainActivity2 open(String[] extra, String... present) {
        // Each extra device has kind 0, section 010203 and group 3A, so opening the group loads
        // it.
        for (String id : extra)
            db("devices/" + id).w(ImmutableMap.of("kind", 0, "section", "010203", "alias", id,
                    "groups", ImmutableMap.of("0", "010203/3A")));
        MainActivity2 activity = openGroup("010203/3A");
        for (String id : present) db(RUN + id + "/pr").w(1);
        idle();
        return activity;
    }

    /** Clears field of s1, taps the panel button and returns what it wrote there. */
    Object press(MainActivity2 activity, int button, String field) {
        // Clearing first means a null result shows the tap wrote nothing, not that an earlier
        // value remained.
        db(RUN + "s1/" + field).w(null);
        idle();
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return value(RUN + "s1/" + field);
    }

    static int background(MainActivity2 activity, int view) {
        // Reports which drawable resource the button background came from: layerlist or
        // layerlist_pressed.
        return shadowOf(activity.findViewById(view).getBackground()).getCreatedFromResId();
    }

    // Each panel button writes its code's values for the present student; states and icons follow.
    @Test
    public void buttonsWriteCommands() {
        MainActivity2 a = open(new String[0], "s1");
        assertTrue(AppState.getCurrentGroup().findStudent("s1").active);
        // imageView3 writes fi 102 and a URL at fv/0, sets internet state 0 and shows the button
        // pressed.
        assertEquals(102L, press(a, R.id.imageView3, "fi"));
        assertEquals("http://127.0.0.1/encyclopedia", value(RUN + "s1/fv/0"));
        assertEquals(0, AppState.getInternetState());
        assertEquals(R.drawable.layerlist_pressed, background(a, R.id.imageView3));
        // imageView2 writes 100 here and sets internet state 1.
        assertEquals(100L, press(a, R.id.imageView2, "fi"));
        assertEquals(1, AppState.getInternetState());
        // imageView5 writes 101, removes fv and sets access state 1.
        assertEquals(101L, press(a, R.id.imageView5, "fi"));
        assertNull(value(RUN + "s1/fv"));
        assertEquals(1, AppState.getAccessState());
        // With access state 1, imageView2 now writes 101 instead of 100. imageView4 then writes
        // 100 and resets access state to 0.
        assertEquals(101L, press(a, R.id.imageView2, "fi"));
        assertEquals(100L, press(a, R.id.imageView4, "fi"));
        assertEquals(0, AppState.getAccessState());
        // imageView6 writes cs 2 and sets Lock mode. imageView7 then writes cs 1 with co 30, sets
        // Free and restores imageView6's background.
        assertEquals(2L, press(a, R.id.imageView6, "cs"));
        assertEquals(LockMode.Lock, AppState.getLockMode());
        assertEquals(R.drawable.layerlist_pressed, background(a, R.id.imageView6));
        assertEquals(1L, press(a, R.id.imageView7, "cs"));
        assertEquals(30L, value(RUN + "s1/co"));
        assertEquals(LockMode.Free, AppState.getLockMode());
        assertEquals(R.drawable.layerlist, background(a, R.id.imageView6));
        // imageView8 writes co 20. imageView9 writes co 10 together with cc 0.
        assertEquals(20L, press(a, R.id.imageView8, "co"));
        assertEquals(10L, press(a, R.id.imageView9, "co"));
        assertEquals(0L, value(RUN + "s1/cc"));
    }

    // Values go to the selected present students, or with no present one selected to every present one; never to an absent one.
    @Test
    public void selectedOrPresent() {
        open(new String[] {"s3", "s4"}, "s1", "s3");
        DeviceGroup group = AppState.getCurrentGroup();
        group.findStudent("s1").selected = true;
        // Code 0 writes cs 2, as the Lock button did, and only to s1: it is selected and present,
        // while s3 is present but not selected.
        service.updateRunSettings(0, "");
        idle();
        assertEquals(2L, value(RUN + "s1/cs"));
        assertNull(value(RUN + "s3/cs"));
        group.findStudent("s1").selected = false;
        group.findStudent("s4").selected = true;
        // s4 is selected but absent, so no present student is selected. Code 3 then writes co 10
        // to both present ones, and s4 keeps pr 0 with no co.
        service.updateRunSettings(3, "");
        idle();
        assertEquals(10L, value(RUN + "s1/co"));
        assertEquals(10L, value(RUN + "s3/co"));
        assertNull(value(RUN + "s4/co"));
        assertEquals(0L, value(RUN + "s4/pr"));
    }

    // What a student device writes reaches its Student, the panel counts and the panel state.
    @Test
    public void studentState() {
        MainActivity2 a = open(new String[0]);
        // A student device's write: dc, pr, dz, dx, cz, cs, cc, co, ex and fi land in the Student
        // fields checked below.
        db(RUN + "s1").y(ImmutableMap.<String, Object>builder().put("dc", 1).put("pr", 1).put("dz", "85")
                .put("dx", true).put("cz", 15).put("cs", 2).put("cc", 3).put("co", 20).put("ex", "mute")
                .put("fi", 102).build());
        idle();
        Student s = AppState.getCurrentGroup().findStudent("s1");
        assertTrue(s.online && s.active && s.charging);
        assertEquals("85", s.battery);
        assertEquals(15, s.remainingTime);
        assertEquals(2, s.timerState);
        assertEquals(3, s.ccValue);
        assertEquals(20, s.powerAction);
        assertEquals("mute", s.audioState);
        assertEquals(102, s.screenState);
        // status3 and status6 both count the one student that has just come online.
        assertEquals("1", ((TextView) a.findViewById(R.id.status3)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.status6)).getText().toString());
        // co 20 from the only online student gives Poweroff and a pressed imageView8. fi 102 gives
        // internet and access state 0, as the button taps did.
        assertEquals(LockMode.Poweroff, AppState.getLockMode());
        assertEquals(R.drawable.layerlist_pressed, background(a, R.id.imageView8));
        assertEquals(0, AppState.getInternetState());
        assertEquals(0, AppState.getAccessState());
    }

    // No online student leaves AppState as it was; online students that differ give -1 / Query.
    @Test
    public void mixedAndUnset() {
        open(new String[] {"s3"});
        AppState.setLockMode(LockMode.Lock);
        AppState.setInternetState(1);
        AppState.setAccessState(0);
        // dc 0 keeps s1 offline, so its fi and co leave the states set above unchanged.
        db(RUN + "s1").y(ImmutableMap.<String, Object>of("dc", 0, "fi", 102, "co", 30));
        idle();
        assertEquals(LockMode.Lock, AppState.getLockMode());
        assertEquals(1, AppState.getInternetState());
        assertEquals(0, AppState.getAccessState());
        // Two online students with different fi and cs give -1 for internet and access state and
        // Query for the lock mode.
        db(RUN + "s1").y(ImmutableMap.<String, Object>of("dc", 1, "fi", 101, "cs", 1));
        db(RUN + "s3").y(ImmutableMap.<String, Object>of("dc", 1, "fi", 102, "cs", 2));
        idle();
        assertEquals(LockMode.Query, AppState.getLockMode());
        assertEquals(-1, AppState.getInternetState());
        assertEquals(-1, AppState.getAccessState());
    }
}
