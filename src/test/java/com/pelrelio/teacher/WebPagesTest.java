/*
 * Checks the web pages entry, position 5 of the main panel's menu list, after group 3A is opened
 * with s1 marked present. The entry's dialog lists the teacher's URLs through a WebAdapter.
 * Picking one writes it to s1's url in the run and marks it chosen, both in the device record and
 * in AccountPrefs.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pelrelio.lugusremotecontrol.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebPagesTest extends AppFixture {
    // The menu's web pages row (recycled rows show their own entry) lists the teacher's turls; a tap opens the page on the students and saves it chosen.
    @Test
    public void sendWebPage() {
        MainActivity2 activity = openGroup("010203/3A");
        // The saved teacher URLs must already include the Encyclopedia entry, since the dialog's
        // single row shows it.
        assertTrue(AccountPrefs.getInstance(app).getTeacherUrlsJson().contains("Encyclopedia"));
        db("rungroups/school1/010203/3A/s1/pr").w(1);
        idle();
        View row0 = list(activity).getAdapter().getView(0, null, list(activity));
        // Row 0 is handed in as convertView, so the test sees whether a reused view takes position
        // 5's own label.
        TextView reused = list(activity).getAdapter().getView(5, row0, list(activity)).findViewById(R.id.txt);
        assertEquals(app.getString(R.string.menu_webpages), reused.getText().toString());
        tap(list(activity), 5);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.getListView().getAdapter() instanceof WebAdapter);
        assertEquals(1, dialog.getListView().getAdapter().getCount());
        TextView row = dialog.getListView().getAdapter().getView(0, null, dialog.getListView()).findViewById(R.id.txt);
        assertEquals("Encyclopedia", row.getText().toString());
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertEquals("chrome@@http://127.0.0.1/encyclopedia", value("rungroups/school1/010203/3A/s1/url"));
        assertTrue(((String) value("devices/" + KEY + "/turls")).contains("\"state\":1"));
        assertEquals(1, AccountPrefs.getInstance(app).getTeacherUrlList().get(0).getState());
    }
}
