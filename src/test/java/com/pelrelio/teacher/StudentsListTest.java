/*
 * Covers StudentsActivity, the student list screen started by tapping an entry of the main panel's
 * menu list; the tapped position is the flag the tests name (0 to 3). open() adds s3 and s4 to
 * group 3A beside s1, opens the group and launches the screen from the intent that the tap
 * started. launch() keeps each controller so that pauseScreens() can pause it afterwards. Database
 * writes under the run path stand for what student devices send, and rows are checked through the
 * adapter by their text, highlight and drawables.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.control.SelectGroupFragment;
import com.pelrelio.teacher.model.Student;
import com.pelrelio.teacher.state.AppState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Map;

public class StudentsListTest extends AppFixture {
    static final String RUN = "rungroups/school1/010203/3A/";
    MainActivity2 main;
    final ArrayList<ActivityController<StudentsActivity>> screens = new ArrayList<>();

    /** Paused as Android would when a screen goes: each one's refresh thread ends. */
    @After
    public void pauseScreens() {
        for (ActivityController<StudentsActivity> screen : screens) screen.pause();
    }

    /** StudentsActivity from the menu entry just tapped. */
    StudentsActivity launch() {
        // getNextStartedActivity() pops the oldest started intent not yet taken, so each launch()
        // needs its own menu tap just before it.
        screens.add(Robolectric.buildActivity(StudentsActivity.class, shadowOf(main).getNextStartedActivity()).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** Group 3A with s1 (Lopez, ana), s3 (Adams, zed) and s4 (Cole, bob); StudentsActivity opened from menu entry flag. */
    StudentsActivity open(int flag) {
        // y() resolves each key against devices/s3, so groups/0 lands at devices/s3/groups/0
        // rather than as a literal key.
        db("devices/s3").y(Map.of("kind", 0, "section", "010203", "alias", "zed", "familyname", "Adams", "groups/0", "010203/3A"));
        db("devices/s4").y(Map.of("kind", 0, "section", "010203", "alias", "bob", "familyname", "Cole", "groups/0", "010203/3A"));
        main = openGroup("010203/3A");
        tap(list(main), flag);
        return launch();
    }

    /** Row i as "text:highlighted". */
    static String row(ListView rows, int i) {
        View v = rows.getAdapter().getView(i, null, rows);
        ColorDrawable background = (ColorDrawable) ((ImageView) v.findViewById(R.id.img)).getBackground();
        // A row is highlighted when the img background is a ColorDrawable whose colour is not 0,
        // which is fully transparent. A null background counts as not highlighted.
        return ((TextView) v.findViewById(R.id.txt)).getText() + ":" + (background != null && background.getColor() != 0);
    }

    /** Picks an option of the select button's menu. */
    static void option(StudentsActivity a, int id) {
        a.findViewById(R.id.imSelect).performClick();
        pick(id);
    }

    // Everyone selected on open (flag 0), a tap toggles a row, sort by alias, presence writes pr for the selected;
    // the panel, paused meanwhile, shows the new count on its return.
    @Test
    public void selectSortConfirm() {
        StudentsActivity a = open(0);
        // The panel is paused now, so only its resume at the end can show the new count in
        // status3.
        mainController.pause();
        ListView rows = a.findViewById(R.id.list);
        // The screen opens in family-name order, which puts s3 at row 0.
        assertEquals("Adams:true", row(rows, 0));
        tap(rows, 0);
        assertEquals("Adams:false", row(rows, 0));
        assertEquals("Cole:true", row(rows, 1));
        option(a, R.id.optOrderTitle);
        // The title sort shows aliases, giving s1, s4, then the deselected s3.
        assertEquals("ana:true", row(rows, 0));
        assertEquals("bob:true", row(rows, 1));
        assertEquals("zed:false", row(rows, 2));
        a.findViewById(R.id.imPresence).performClick();
        idle();
        // pr comes back as Long because the database stub turns whole numbers into Long.
        assertEquals(1L, value(RUN + "s1/pr"));
        assertEquals(1L, value(RUN + "s4/pr"));
        assertEquals(0L, value(RUN + "s3/pr"));
        assertTrue(a.isFinishing());
        assertFalse(AppState.getCurrentGroup().findStudent("s1").selected);
        mainController.resume();
        assertEquals("2", ((TextView) main.findViewById(R.id.status3)).getText().toString());
    }

    // None / invert / all; sort by name puts online, then present, then the rest, each by name.
    @Test
    public void selectionAndStateOrder() {
        StudentsActivity a = open(1);
        ListView rows = a.findViewById(R.id.list);
        assertEquals("Adams:false", row(rows, 0));
        // The tap selects s1 in row 2. Inverting then leaves s1 as the only unselected row and
        // selects s3 in row 0.
        tap(rows, 2);
        option(a, R.id.optInvert);
        assertEquals("Adams:true", row(rows, 0));
        assertEquals("Lopez, Ana:false", row(rows, 2));
        option(a, R.id.optDeselectAll);
        assertEquals("Adams:false", row(rows, 0));
        option(a, R.id.optSelectAll);
        assertEquals("Lopez, Ana:true", row(rows, 2));
        // s1 becomes online and s4 present while s3 has neither. Every sort below must therefore
        // give s1, s4, s3, even the family-name sort, which otherwise puts s3 first.
        db(RUN + "s1/dc").w(1);
        db(RUN + "s4/pr").w(1);
        idle();
        option(a, R.id.optOrderFamily);
        Student[] s = AppState.getCurrentGroup().students;
        assertArrayEquals(new String[]{"s1", "s4", "s3"}, new String[]{s[0].id, s[1].id, s[2].id});
        option(a, R.id.optOrderTitle);
        option(a, R.id.optOrderState);
        assertArrayEquals(new String[]{"s1", "s4", "s3"}, new String[]{s[0].id, s[1].id, s[2].id});
        assertEquals("Lopez, Ana:true", row(rows, 0));
    }

    /**
     * Rows are compared by the resource id the drawable was created from, as Robolectric records
     * it, not by pixels.
     */
    static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    // What a student device writes reaches its row: presence and indicators (flag 3), battery (flag 2).
    @Test
    public void stateInRows() {
        StudentsActivity a = open(3);
        db(RUN + "s1").y(Map.of("dc", 1, "dz", "85", "dx", true, "ex", "mute", "fi", 102));
        idle();
        ListView rows = a.findViewById(R.id.list);
        // Row 2 is s1, last by family name; row 0 is s3, which got no writes.
        View row = rows.getAdapter().getView(2, null, rows);
        assertEquals(R.drawable.presence_online, image(row, R.id.state));
        assertEquals(View.VISIBLE, row.findViewById(R.id.indicatorMute).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.indicatorBlock).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.indicatorShield).getVisibility());
        assertEquals(R.drawable.presence_offline, image(rows.getAdapter().getView(0, null, rows), R.id.state));
        // A second screen with flag 2 is opened from the panel, which is still running; the first
        // screen stays in screens so it can be paused.
        tap(list(main), 2);
        rows = launch().findViewById(R.id.list);
        row = rows.getAdapter().getView(2, null, rows);
        assertEquals("85", ((TextView) row.findViewById(R.id.txtBattery)).getText().toString());
        assertEquals(R.drawable.battery_small_charging, image(row, R.id.img));
    }

    static int colour(View row) {
        // Draws the row's drawable into an 8 by 8 bitmap and reads its centre pixel. This needs
        // the native graphics mode set on batteryRows.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Drawable d = ((ImageView) row.findViewById(R.id.img)).getDrawable();
        d.setBounds(0, 0, 8, 8);
        d.draw(new Canvas(b));
        return b.getPixel(4, 4);
    }

    // flag 2: a level that arrives after a row was drawn, and a row reused from another student, show the own level and colour.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void batteryRows() {
        StudentsActivity a = open(2);
        db(RUN + "s1").y(Map.of("dc", 1, "dz", "85"));
        db(RUN + "s4").y(Map.of("dc", 1, "dz", "15"));
        idle();
        ListView rows = a.findViewById(R.id.list);
        // layout() gives the ListView real children: child 2 is s1 at 85 and child 1 is s4 at 15.
        layout(rows);
        View ana = rows.getChildAt(2);
        View bob = rows.getChildAt(1);
        assertEquals(app.getColor(R.color.green_800), colour(ana));
        assertEquals(app.getColor(R.color.red_900), colour(bob));
        // Handing s4's row in as convertView makes the adapter reuse it for s1, so the row must
        // drop the 15 and the red colour.
        View reused = rows.getAdapter().getView(2, bob, rows);
        assertEquals("85", ((TextView) reused.findViewById(R.id.txtBattery)).getText().toString());
        assertEquals(app.getColor(R.color.green_800), colour(reused));
    }

    // Done with flag 0 leaves the run and shows the groups; any other flag only drops the selection; flag 2 hides select and presence.
    @Test
    public void doneByMode() {
        StudentsActivity a = open(2);
        assertEquals(View.GONE, a.findViewById(R.id.imSelect).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.imPresence).getVisibility());
        AppState.getCurrentGroup().students[0].selected = true;
        a.findViewById(R.id.imDone).performClick();
        assertTrue(a.isFinishing());
        assertFalse(AppState.getCurrentGroup().students[0].selected);
        // Done with flag 2 leaves the run's x0 in place; the check at the end shows that flag 0
        // removes it.
        assertNotNull(value(RUN + "x0"));
        tap(list(main), 0);
        a = launch();
        a.findViewById(R.id.imDone).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SelectGroupFragment);
        assertNull(value(RUN + "x0"));
    }
}
