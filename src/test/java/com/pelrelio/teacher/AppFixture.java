package com.pelrelio.teacher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.firebase.database.e;
import com.google.firebase.database.g;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.state.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for every test: Wi-Fi on 127.0.0.1, LocalService created as Android creates it,
 * examples/seed.json in the stand-in database; helpers that drive MainActivity2 like a teacher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {
    static final String LOGIN = "teacher@school.example";
    /**
     * Account key that the tests use in devices/ paths.
     */
    static final String KEY = "cE6F432589B7394E890DAD3BB9CCE864";
    protected Application app;
    protected ServiceController<LocalService> serviceController;
    protected LocalService service;
    protected ActivityController<MainActivity2> mainController;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // AppState keeps its data in static fields, so the group list and the panel states are
        // reset before the service is built.
        AppState.setGroups(new ArrayList<DeviceGroup>(), true);
        AppState.release();
        serviceController = Robolectric.buildService(LocalService.class).create();
        service = serviceController.get();
        // LONG_OR_DOUBLE turns whole JSON numbers into Longs instead of Gson's default Doubles, so
        // seeded values such as timestamps keep an integral type.
        Map<?, ?> seed = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                .fromJson(new FileReader("examples/seed.json"), Map.class);
        for (Map.Entry<?, ?> entry : seed.entrySet())
            db((String) entry.getKey()).w(entry.getValue());
        idle();
    }

    @After
    public void stopService() {
        service.logout();
        idle();
        serviceController.destroy();
        db("").w(null);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static e db(String path) {
        return g.b().f(path);
    }

    static Object value(String path) {
        // A one-element array lets the anonymous callback store a value; result[0] stays null if b
        // has not run by the time idle() returns.
        final Object[] result = new Object[1];
        db(path).b(new com.google.firebase.database.q() {
            public void a(com.google.firebase.database.c_2 error) {
            }

            public void b(com.google.firebase.database.b_2 snapshot) {
                result[0] = snapshot.g();
            }
        });
        idle();
        return result[0];
    }

    /** MainActivity2 with the teacher's login saved and the PIN typed: the login screen. */
    MainActivity2 launchLogin(String pin) {
        AccountPrefs.getInstance(app).setTeacherLogin(LOGIN);
        // The login is saved before the activity is built, so it is already there when the
        // activity starts; setup() takes the activity through create, start and resume.
        mainController = Robolectric.buildActivity(MainActivity2.class).setup();
        MainActivity2 activity = mainController.get();
        idle();
        ((android.widget.TextView) activity.findViewById(R.id.enterpin)).setText(pin);
        return activity;
    }

    /** Signed in: the group list. */
    MainActivity2 signIn() {
        MainActivity2 activity = launchLogin("1234");
        activity.findViewById(R.id.btnLogin).performClick();
        idle();
        return activity;
    }

    static ListView list(MainActivity2 activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** Lays the list out on a 480 x 1600 screen, so its rows are its children. */
    static void layout(ListView list) {
        // A ListView only creates row views once it is measured and laid out, and a 1600 px height
        // leaves room for the short lists these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /** Taps row i of the visible list. */
    static void tap(ListView list, int i) {
        layout(list);
        // getChildAt counts from the first visible row, so i is both the child index and the
        // adapter position only while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        idle();
    }

    /** Picks the item with this id in the context menu just shown. */
    static void pick(int id) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // There is no break, so every item with a matching id is clicked.
        for (int i = 0; i < menu.getListView().getCount(); i++)
            if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == id)
                shadowOf(menu).clickOnItem(i);
        idle();
    }

    /** Waits, idling the main looper, up to 10 s for work on other threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of a 20 ms sleep plus an idle() make up the 10 s; idling between checks lets
        // callbacks that other threads post to the main thread run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signed in and the group with this id opened: the control panel. */
    MainActivity2 openGroup(String id) {
        MainActivity2 activity = signIn();
        // Relies on the list showing groups in AppState's order; if no id matches, no row is
        // tapped and the group list stays on screen.
        for (int i = 0; i < AppState.getGroupCount(); i++)
            if (AppState.getGroup(i).id.equals(id)) tap(list(activity), i);
        return activity;
    }
}
