/*
 * Tests what opening a group does. Students are loaded from devices records, the run node is
 * written under rungroups/school1, and MainActivity2's panel shows the group. student writes a
 * device record for group 3A that is included or left out by its section and kind. The tests read
 * the run back through value to check x0's ac, at and _u fields and one node per student.
 * Reopening after the activity is destroyed must rejoin the existing run instead of writing a new
 * one.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.state.AppState;

import org.junit.Test;

import java.util.Map;

public class OpenGroupTest extends AppFixture {
    static void student(String id, String section, long kind, String family) {
        // Each record gets a given name, a family name and a groups/0 entry for 3A.
        db("devices/" + id).y(Map.of("section", section, "kind", kind, "familyname", family,
                "givenname", "X", "groups/0", "010203/3A"));
    }

    // Tapping a group loads its students (section prefix, kind 0), writes the run, fills the panel.
    @Test
    public void openGroupWritesRun() {
        // s3's section starts with 010203 and has kind 0, so it is taken. s4's section differs and
        // s5 has kind 1, so both are left out.
        student("s3", "01020301", 0, "Adams");
        student("s4", "040506", 0, "Cole");
        student("s5", "010203", 1, "Diaz");
        MainActivity2 activity = openGroup("010203/3A");
        DeviceGroup group = AppState.getCurrentGroup();
        assertEquals(2, group.students.length);
        assertEquals("s3", group.students[0].id);
        assertEquals("s1", group.students[1].id);
        String run = "rungroups/school1/010203/3A/";
        assertEquals(LOGIN, value(run + "x0/ac"));
        assertEquals(Long.class, value(run + "x0/at").getClass());
        // The _u entry for this device holds the same long as x0/at.
        assertEquals(value(run + "x0/at"), value(run + "x0/_u/" + LocalService.getLocalDeviceId()));
        for (String id : new String[]{"s1", "s3"})
            assertEquals(Map.of("ac", LOGIN, "pr", 0L), value(run + id));
        // Three children only: x0, s1 and s3.
        assertEquals(3, ((Map<?, ?>) value(run)).size());
        assertEquals("North School/3A", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.status1)).getText().toString());
    }

    // My run left on (Back), the screen opened again: tapping its row rejoins it, the run is kept.
    @Test
    public void reopenOwnRunKeepsIt() {
        openGroup("010203/3A");
        String run = "rungroups/school1/010203/3A/";
        Object at = value(run + "x0/at");
        // Destroying the activity does not leave the run, so the reopen finds it still there.
        mainController.pause().stop().destroy();
        MainActivity2 activity = openGroup("010203/3A");
        assertEquals(1, AppState.getCurrentGroup().students.length);
        assertEquals("1", ((TextView) activity.findViewById(R.id.status1)).getText().toString());
        assertEquals(LOGIN, value(run + "x0/ac"));
        // The unchanged at shows the run was rejoined, not written again.
        assertEquals(at, value(run + "x0/at"));
        assertEquals(Map.of("ac", LOGIN, "pr", 0L), value(run + "s1"));
        assertEquals(Long.class, value(run + "x0/_u/" + LocalService.getLocalDeviceId()).getClass());
        // pr 1 marks s1 present, so the panel's Lock writes cs 2 for it.
        db(run + "s1/pr").w(1); // present: the panel's Lock reaches it
        idle();
        activity.findViewById(R.id.imageView6).performClick();
        assertEquals(2L, value(run + "s1/cs"));
    }

    // Rule (loadStudents): an egroup class id (gc-) takes the students with that egroup only.
    @Test
    public void egroupMembers() {
        signIn();
        DeviceGroup group = new DeviceGroup(2, "gc-c-maths", "Maths 3A");
        // gc-c-maths is a gc- id, so only s2 counts as a member; the callback's result is not
        // used.
        service.loadStudents(group.id, group, 0, r -> { });
        idle();
        assertEquals(1, group.students.length);
        assertEquals("s2", group.students[0].id);
    }
}
