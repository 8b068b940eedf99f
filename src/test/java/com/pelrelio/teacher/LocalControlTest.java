/*
 * Tests local control, where the Control activity and the service's ControlSession talk to student
 * devices over sockets instead of the database. Control is started from the main menu or built on
 * its own, and the teacher picks a group in its dialog; the session then listens on
 * ControlSession.port. Student devices are loopback sockets that send their id and a newline, then
 * read one command line per panel button. device waits for the status3 counter before commands are
 * sent. Results Control sets are passed back to MainActivity2 through receiveResult to check the
 * main screen's reaction.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.control.TeacherLoginFragment;
import com.pelrelio.teacher.model.ControlSession;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.state.AppState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalControlTest extends AppFixture {
    static final String G = "010203/3A";

    /** Control as started for result (null: launched on the group list). */
    static Control control(IntentForResult started) {
        // setup runs the activity up to resumed, so the group dialog is already showing when this
        // returns.
        return Robolectric.buildActivity(Control.class, started == null ? null : started.intent).setup().get();
    }

    static String text(Control c, int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    /** Picks the group in Control's group dialog. */
    static void choose(String id) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Rows are clicked by their index in AppState, so the dialog must list groups in AppState
        // order. The positive button is pressed only after the row click, because it stays
        // disabled until a group is chosen.
        for (int i = 0; i < AppState.getGroupCount(); i++)
            if (AppState.getGroup(i).id.equals(id)) shadowOf(d).clickOnItem(i);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A student device sends its id; waits until the screen counts `count` connected. */
    static Socket device(Control c, String id, int count) throws Exception {
        Socket s = new Socket("127.0.0.1", ControlSession.port);
        // The 5000 ms read time-out makes a missing command fail the read instead of hanging the
        // test.
        s.setSoTimeout(5000);
        s.getOutputStream().write((id + "\n").getBytes());
        // Waiting for status3 to reach count ensures the session has registered this id before any
        // command is sent.
        await(() -> text(c, R.id.status3).equals("" + count));
        return s;
    }

    static String line(Socket s) throws IOException {
        StringBuilder b = new StringBuilder();
        // Reads byte by byte with no buffer, so the next call continues at the next line. It stops
        // at a newline, at end of stream (-1) or at a zero byte. Example: the bytes 6, newline, 1,
        // newline give "6" and then "1".
        for (int ch; (ch = s.getInputStream().read()) > 0 && ch != '\n'; ) b.append((char) ch);
        return b.toString();
    }

    /** The menu's Control entry, started for result. */
    static IntentForResult fromMenu(MainActivity2 main) {
        // Row 6 of the main list is the Control entry. The returned record keeps the intent so the
        // test can build Control from it and later hand the result back.
        tap(list(main), 6);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    // Menu -> Control -> group dialog (twice) -> session; a device connects, counters, commands; close -> release, session ended, 1.
    @Test
    public void localSession() throws Exception {
        MainActivity2 main = openGroup(G);
        IntentForResult started = fromMenu(main);
        Control c = control(started);
        // Picking the group a second time replaces the running session; only one device count is
        // checked afterwards.
        for (int i = 0; i < 2; i++) { // chosen again: the session is replaced
            c.findViewById(R.id.imageView1).performClick();
            choose(G);
        }
        // status1 shows 1, the number of students in G, which holds only s1.
        assertEquals("1", text(c, R.id.status1));
        try (Socket s1 = device(c, "s1", 1)) {
            assertTrue(AppState.getCurrentGroup().findStudent("s1").connected);
            c.findViewById(R.id.imageView6).performClick();
            // imageView6 sends the line "0" to the connected device.
            assertEquals("0", line(s1));
            c.findViewById(R.id.imageView8).performClick();
            // imageView8's line "2" is written only after main looper time passes, so 100 ms is
            // advanced before reading it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("2", line(s1));
            shadowOf(c).clickMenuItem(R.id.action_cerrar);
            serviceController.destroy(); // the host ends the stopped service: the session ends too
            // Closing sends "6" and then "1", then closes the stream. After that the port refuses
            // a new connection.
            assertEquals("6", line(s1));
            assertEquals("1", line(s1));
            assertEquals(-1, s1.getInputStream().read());
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", ControlSession.port).close());
        }
        assertNull(LocalService.getInstance());
        assertEquals(1, shadowOf(c).getResultCode());
        assertTrue(c.isFinishing());
        // Result 1 handed to the main screen finishes it as well.
        shadowOf(main).receiveResult(started.intent, 1, null);
        assertTrue(main.isFinishing());
    }

    // autoSelectgroup: no current group -> a dialog to answer; a single group is chosen by itself; its students list opens.
    @Test
    public void groupChoiceOnStart() {
        signIn();
        control(null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no current group, the dialog lists both groups of the fixture and keeps OK disabled
        // until one is picked.
        assertEquals(2, d.getListView().getCount());
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        DeviceGroup only = AppState.getGroup(1);
        AppState.setGroups(new ArrayList<>(List.of(only)), true);
        Control c = control(null);
        // A single group shows no new dialog; it is chosen by itself once 500 ms of main looper
        // time has passed.
        assertSame(d, ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
        assertSame(only, AppState.getCurrentGroup());
        assertTrue(service.getSession().isActive());
        assertEquals("1", text(c, R.id.status1));
        c.findViewById(R.id.status1).performClick(); // the students list
        // Tapping status1 starts StudentsActivity; the check is that it builds from that intent,
        // sets up and pauses without failing.
        Robolectric.buildActivity(StudentsActivity.class, shadowOf(c).getNextStartedActivity()).setup().pause();
    }

    // A selected connected student alone gets a command, else all connected; a disconnect drops one.
    @Test
    public void selectedOrAllAndDisconnect() throws Exception {
        // s3 and s4 are kind-0 devices in section 010203 with group G, so the group holds s1, s3
        // and s4.
        for (String id : new String[] {"s3", "s4"})
            db("devices/" + id).w(Map.of("kind", 0, "section", "010203", "alias", id, "groups", Map.of("0", G)));
        signIn();
        Control c = control(null);
        choose(G);
        DeviceGroup g = AppState.getCurrentGroup();
        try (Socket s1 = device(c, "s1", 1); Socket s3 = device(c, "s3", 2)) {
            // s1 is connected and selected, so only s1 gets "0".
            g.findStudent("s1").selected = true;
            c.findViewById(R.id.imageView6).performClick();
            assertEquals("0", line(s1));
            g.findStudent("s1").selected = false;
            // s4 is selected but not connected, so no connected student is selected and "1" goes
            // to every connected one: s1 and s3.
            g.findStudent("s4").selected = true;
            c.findViewById(R.id.imageView7).performClick();
            assertEquals("1", line(s1));
            assertEquals("1", line(s3));
            // Closing the socket must drop the count back to 1 and clear s3's connected flag.
            s3.close();
            await(() -> text(c, R.id.status3).equals("1"));
            assertFalse(g.findStudent("s3").connected);
        }
    }

    // Forget credentials clears the teacher login; result 0 -> the login screen.
    @Test
    public void forgetCredentials() {
        MainActivity2 main = openGroup(G);
        IntentForResult started = fromMenu(main);
        Control c = control(started);
        // action_recordar empties the teacher login and sets result 0; passing 0 back makes the
        // main screen show the login fragment.
        shadowOf(c).clickMenuItem(R.id.action_recordar);
        assertEquals("", AccountPrefs.getInstance(app).getTeacherLogin());
        assertEquals(0, shadowOf(c).getResultCode());
        shadowOf(main).receiveResult(started.intent, 0, null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TeacherLoginFragment);
    }

    // A device announced twice -> one updated pending entry, IAMHERE each time; resetServer(true) clears it.
    @Test
    public void deviceAnnouncements() throws Exception {
        List<String> heard = new ArrayList<>();
        // Records the IAMHERE value of each message with arg1 equal to 1 that the service posts.
        service.setMessenger(new Messenger(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                if (m.arg1 == 1) heard.add(m.getData().getString("IAMHERE"));
            }
        }));
        c.b.a.c_2 lan = service;
        // d is called twice with the same first argument, pc7, and different second and third
        // arguments.
        lan.d("pc7", "old", false, "5", "4", "");
        lan.d("pc7", "new", true, "5", "4", "");
        idle();
        // pendingRequests is read by reflection. One entry whose b is "new" shows the second call
        // updated the first entry rather than adding one.
        Field f = LocalService.class.getDeclaredField("pendingRequests");
        f.setAccessible(true);
        List<c.b.a.a_2> pending = (List<c.b.a.a_2>) f.get(service);
        assertEquals(1, pending.size());
        assertEquals("new", pending.get(0).b);
        assertEquals(List.of("pc7", "pc7"), heard);
        // resetServer(true) empties the same list instance the test holds.
        service.resetServer(true);
        assertTrue(pending.isEmpty());
    }
}
