/*
 * Tests how a student's blocked navigations reach the teacher and what the teacher can do with
 * one. Events written under a student's dy node are copied into AccountPrefs and later deleted
 * from the database. EventsBlocksActivity lists those with ac 1 and a non-empty path. Each row's
 * menu can write an unlock request under requests/school1/KEY or open the site in a browser.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.lugusremotecontrol.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class NavigationsTest extends AppFixture {
    /**
     * Where student s1 of the 3A run writes its dy events.
     */
    static final String DY = "rungroups/school1/010203/3A/s1/dy";

    /** Taps row 1 of the blocked navigations and picks option id of its menu. */
    static void option(ListView rows, int id) {
        // Tapping the row opens its options menu, so pick must follow the tap.
        tap(rows, 1);
        pick(id);
    }

    // A student's dy events become nav events and leave the database; type 1 with a path is listed; unlock asks once, then "request exists"; open shows the site, also after coming back.
    @Test
    public void blockedNavigations() {
        MainActivity2 main = openGroup("010203/3A");
        // Only k1 and k4 have ac 1 and a path, so two rows are expected. k2 has ac 0 and k3 an
        // empty path.
        db(DY).w(Map.of("k1", Map.of("ac", 1, "co", "127.0.0.1", "de", "/blocked/page"),
                "k2", Map.of("ac", 0, "co", "127.0.0.1", "de", "/seen"),
                "k3", Map.of("ac", 1, "co", "127.0.0.2", "de", ""),
                "k4", Map.of("ac", 1, "co", "127.0.0.3", "de", "/other")));
        idle();
        // After 200 ms all four events, listed or not, are in AccountPrefs while dy still exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(4, AccountPrefs.getInstance(app).getNavEvents().size());
        assertNotNull(value(DY));
        // Five more seconds pass before dy is removed from the database.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(value(DY));

        // Row 4 of the main list opens EventsBlocksActivity.
        tap(list(main), 4);
        ActivityController<EventsBlocksActivity> screen =
                Robolectric.buildActivity(EventsBlocksActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ListView rows = screen.get().findViewById(R.id.list);
        assertEquals(2, rows.getCount());
        TextView path = rows.getAdapter().getView(1, null, rows).findViewById(R.id.txt2);
        assertEquals("/other", path.getText().toString());

        // Writes one request under a generated key: action 1, content the row's address, details
        // its path. The success toast follows.
        option(rows, R.id.optUnlockDomain);
        Map<?, ?> requests = (Map<?, ?>) value("requests/school1/" + KEY);
        assertEquals(1, requests.size());
        Map<?, ?> request = (Map<?, ?>) requests.values().iterator().next();
        assertEquals(1L, request.get("action"));
        assertEquals("127.0.0.3", request.get("content"));
        assertEquals("/other", request.get("details"));
        assertEquals(app.getString(R.string.requestok), ShadowToast.getTextOfLatestToast());
        // The second unlock on the same row writes nothing and shows requestexists, so the count
        // stays 1.
        option(rows, R.id.optUnlockWebsite);
        assertEquals(app.getString(R.string.requestexists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) value("requests/school1/" + KEY)).size());

        option(rows, R.id.optOpenWebSite);
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.3/other", view.getDataString());
        // Pause and resume stand for the trip to the browser; the row's menu must still open
        // afterwards.
        screen.pause().resume(); // back from the browser: a tap still opens the row's menu
        option(rows, R.id.optOpenWebSite);
        assertEquals("http://127.0.0.3/other", shadowOf(screen.get()).getNextStartedActivity().getDataString());
        screen.pause();
    }
}
