/*
 * Robolectric tests of how run records under rungroups/school1/010203/3A reach the group list and
 * the control panel. They cover another teacher's run, a takeover of this device's run, opening a
 * group someone else runs and rejoining one's own run. A last test checks that AppState.setGroups
 * keeps lock fields across a new list.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.control.ControlFragment;
import com.pelrelio.teacher.control.SelectGroupFragment;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.state.AppState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class GroupLocksTest extends AppFixture {
    /**
     * Run node of the group at index 1 of the list after sign-in, which is the entry
     * otherRunShowsLock reads back.
     */
    static final String RUN = "rungroups/school1/010203/3A/x0";
    static final long AT = 1700000000000L;

    // Another teacher's run shows its owner, time and the lock icon on the group row.
    @Test
    public void otherRunShowsLock() {
        ListView list = list(signIn());
        db(RUN).w(Map.of("ac", "other@x", "at", AT, "_u", Map.of("dev9", AT)));
        idle();
        DeviceGroup group = AppState.getGroup(1);
        assertEquals("other@x", group.description);
        assertEquals(AT, group.timestamp);
        // The keys of the _u map become the members list; its values are not checked here.
        assertEquals(List.of("dev9"), group.members);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(AT);
        View row = list.getAdapter().getView(1, null, list);
        // Hour and minute are joined without padding, so a run at 9:05 must read "other@x - 9:5".
        assertEquals("other@x - " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE),
                ((TextView) row.findViewById(R.id.txtdesc)).getText().toString());
        assertEquals(R.drawable.grouplock,
                shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
    }

    // My run taken over by another teacher stops it and goes back to the group list.
    @Test
    public void takenOverRunStops() {
        MainActivity2 activity = openGroup("010203/3A");
        // y gets a key containing a slash, "_u/dev9", next to ac, unlike the w calls, which give
        // _u a nested map.
        db(RUN).y(Map.of("ac", "other@x", "_u/dev9", AT));
        idle();
        assertNull(AppState.getCurrentGroup());
        // This device's entry under _u is gone once the run has stopped.
        assertNull(value(RUN + "/_u/" + LocalService.getLocalDeviceId()));
        assertEquals("other@x", value(RUN + "/ac"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SelectGroupFragment);
    }

    // Opening a group another teacher runs takes the run over (x0/ac mine, students' nodes new); the panel stays.
    @Test
    public void otherRunTakenOver() {
        db(RUN).w(Map.of("ac", "other@x", "at", AT, "_u", Map.of("dev9", AT)));
        MainActivity2 activity = openGroup("010203/3A");
        assertEquals(LOGIN, value(RUN + "/ac"));
        // The whole s1 node must equal exactly these two entries, with pr compared as the Long 0L.
        assertEquals(Map.of("ac", LOGIN, "pr", 0L), value("rungroups/school1/010203/3A/s1"));
        assertEquals(LOGIN, AppState.getCurrentGroup().description);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ControlFragment);
    }

    // Rule (openGroup): my own run (another of my devices in _u) is rejoined: x0 and the students' nodes stay.
    @Test
    public void ownRunRejoined() {
        // _u holds only dev8, another device under this login.
        db(RUN).w(Map.of("ac", LOGIN, "at", AT, "_u", Map.of("dev8", AT)));
        db("rungroups/school1/010203/3A/s1").w(Map.of("ac", LOGIN, "pr", 1));
        openGroup("010203/3A");
        assertEquals(AT, value(RUN + "/at"));
        assertEquals(1L, value("rungroups/school1/010203/3A/s1/pr"));
        assertTrue(AppState.getCurrentGroup().findStudent("s1").selected);
    }

    // Rule (AppState.setGroups): a new list keeps the lock fields of an id already there.
    @Test
    public void setGroupsKeepsLock() {
        ArrayList<DeviceGroup> list = new ArrayList<>(List.of(new DeviceGroup(0, "a", "A")));
        // The list the fixture left is empty, so the sizes differ and this call counts as changed;
        // a gains no lock fields because nothing matched.
        AppState.setGroups(list, false);
        AppState.setGroupLock("a", "other@x", AT, new ArrayList<>(List.of("dev9")));
        list = new ArrayList<>(List.of(new DeviceGroup(0, "b", "B"), new DeviceGroup(0, "a", "A")));
        // Sizes 2 and 1 differ, so the result is true; b keeps the constructor's empty
        // description, while a takes the old entry's lock fields even at its new position.
        assertTrue(AppState.setGroups(list, false));
        assertEquals("", list.get(0).description);
        assertEquals("other@x", list.get(1).description);
        assertEquals(AT, list.get(1).timestamp);
        assertEquals(List.of("dev9"), list.get(1).members);
    }
}
