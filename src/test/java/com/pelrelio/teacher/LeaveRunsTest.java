/*
 * Checks how leaving a run cleans up the fixture database under rungroups/school1. Each test opens
 * a group through the AppFixture helpers, which write a run whose x0 node holds ac and a _u map
 * keyed by device id. It then leaves that run through the panel, stopRuns or a new start, and
 * reads the paths back with value. Only a run whose _u map holds this device alone may vanish;
 * otherwise just this device's _u entry goes. idle after each write or click lets queued work
 * finish before the asserts.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.control.SelectGroupFragment;
import com.pelrelio.teacher.state.AppState;

import org.junit.Test;

import java.util.Map;

public class LeaveRunsTest extends AppFixture {
    /**
     * The run path for group 010203/3A; it matches the group id the tests pass to openGroup.
     */
    static final String RUN = "rungroups/school1/010203/3A";

    // The panel's Groups button leaves the run; my own run (only me in _u) is deleted.
    @Test
    public void groupsButtonDeletesOwnRun() {
        MainActivity2 activity = openGroup("010203/3A");
        assertNotNull(value(RUN));
        activity.findViewById(R.id.imageView1).performClick();
        idle();
        assertNull(value(RUN));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SelectGroupFragment);
    }

    // A shared run (another device in x0/_u) loses only my _u entry.
    @Test
    public void sharedRunKeepsOthers() {
        openGroup("010203/3A");
        // A second device under _u makes the run shared, so leaving must keep x0/ac and the
        // student node s1.
        db(RUN + "/x0/_u/dev9").w(5L);
        idle();
        // stopRuns is called on the service directly, so the leave happens without the panel
        // button.
        service.stopRuns();
        idle();
        assertNull(value(RUN + "/x0/_u/" + LocalService.getLocalDeviceId()));
        assertEquals(LOGIN, value(RUN + "/x0/ac"));
        assertEquals(5L, value(RUN + "/x0/_u/dev9"));
        assertNotNull(value(RUN + "/s1"));
    }

    // An exclusive start removes my other runs, not another teacher's.
    @Test
    public void exclusiveStartRemovesMyOtherRuns() {
        // Group 1 of this device becomes 3B, so a 3B run exists beside the one about to be
        // started.
        db("devices/" + KEY + "/groups/1").w("010203/3B");
        Map<String, Object> mine = Map.of("ac", LOGIN, "at", 5L, "_u", Map.of("dev8", 5L));
        // This run carries ac LOGIN and so counts as mine: the exclusive start must delete it. The
        // 3B run below has another ac and must survive.
        db("rungroups/school1/gc-c-maths/x0").w(mine);
        db("rungroups/school1/010203/3B/x0").w(Map.of("ac", "other@x", "at", 5L, "_u", Map.of("dev9", 5L)));
        openGroup("010203/3A");
        assertNull(value("rungroups/school1/gc-c-maths"));
        assertEquals("other@x", value("rungroups/school1/010203/3B/x0/ac"));
        assertEquals(LOGIN, value(RUN + "/x0/ac"));
    }

    // A run started while mine goes on (the app opened again, another group) stays when the old one's leave completes.
    @Test
    public void newRunOutlivesOldLeave() {
        openGroup("010203/3A");
        // Opening a second group while the first run is still on: the old run is gone afterwards,
        // and the new run and current group remain.
        openGroup("gc-c-maths");
        assertNull(value(RUN));
        assertEquals(LOGIN, value("rungroups/school1/gc-c-maths/x0/ac"));
        assertEquals("gc-c-maths", AppState.getCurrentGroup().id);
    }
}
