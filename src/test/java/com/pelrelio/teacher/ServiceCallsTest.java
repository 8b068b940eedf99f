/*
 * Exercises the service's save, load and settings calls against the in-memory database and the
 * Login shared preferences, and reads the results back with value() and prefs. serviceCalls first
 * opens group 3A, marks s1 present and writes a schedule title, so the later calls have a present
 * student and a title to load. basicData signs in and captures what the service sends to a
 * Messenger. It then logs out and checks that a later database change no longer reaches AppState.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelrelio.teacher.state.AppState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class ServiceCallsTest extends AppFixture {
    static final String S1 = "rungroups/school1/010203/3A/s1/";

    // The service's saves and loads go to the teacher record and prefs; run settings 8-10 reach the present student.
    @Test
    public void serviceCalls() {
        openGroup("010203/3A");
        db(S1 + "pr").w(1);
        db("schedule/school1/sch1/title").w("Maths");
        idle();
        service.saveTeacherUrls(new ArrayList<>(Arrays.asList(new Element("A", "http://127.0.0.1/a", 0),
                new Element("B", "http://127.0.0.1/b", 1))));
        service.saveTeacherMessages(new ArrayList<>(Arrays.asList(new Element("Hi", "hello", 0))));
        service.setHomePin("4321");
        service.loadSchedule("sch1");
        service.updateRunSettings(8, "mute");
        service.updateRunSettings(9, "hello");
        service.updateRunSettings(10, "");
        idle();
        // The Element list is stored as one JSON array string, each entry giving name, value and
        // state in that order.
        assertEquals("[{\"name\":\"A\",\"value\":\"http://127.0.0.1/a\",\"state\":0},"
                + "{\"name\":\"B\",\"value\":\"http://127.0.0.1/b\",\"state\":1}]", value("devices/" + KEY + "/turls"));
        assertEquals("[{\"name\":\"Hi\",\"value\":\"hello\",\"state\":0}]", value("devices/" + KEY + "/tmsgs"));
        assertEquals("4321", value("devices/" + KEY + "/homepin"));
        SharedPreferences prefs = app.getSharedPreferences("Login", 0);
        assertEquals("4321", prefs.getString("homePin", ""));
        assertEquals("Maths", prefs.getString("scheduleTitle", ""));
        assertEquals("mute", value(S1 + "ex"));
        assertEquals(LOGIN, value(S1 + "mt"));
        assertEquals("hello", value(S1 + "mg"));
        assertEquals("http://127.0.0.1/a", value(S1 + "fv/0"));
        assertEquals("http://127.0.0.1/b", value(S1 + "fv/1"));
    }

    // sendBasicData tells the screen message 4 with the teacher's alias; after logout the record is no longer followed.
    @Test
    public void basicData() {
        signIn();
        final Message[] got = new Message[1];
        service.setMessenger(new Messenger(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // The message is copied with Message.obtain because the looper recycles the
                // original once handleMessage returns, and the asserts run later.
                got[0] = Message.obtain(msg);
            }
        }));
        service.sendBasicData();
        idle();
        assertEquals(4, got[0].arg1);
        assertEquals("Ms. Garcia", got[0].getData().getString("BASICDATA"));
        service.logout();
        db("devices/" + KEY + "/groups/1").w("@010203/4B");
        idle();
        assertEquals(2, AppState.getGroupCount());
    }
}
