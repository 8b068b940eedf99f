/*
 * Drives the first-run register screen of MainActivity2 through its terms and privacy dialogs.
 * Each dialog is opened by tapping a label or a checkbox, then answered with a dialog button
 * through answer(). The tests check that the Start button follows both acceptances and that a
 * decline undoes the form. They also check that Start saves the login and swaps the container to
 * TeacherLoginFragment.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.control.TeacherLoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegisterTest extends AppFixture {
    /** Taps the view, then the dialog's button. */
    static void answer(MainActivity2 activity, int view, int button) {
        activity.findViewById(view).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    // Start enabled only when terms and privacy are both accepted; it saves the email trimmed, lower case
    @Test
    public void register() {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        // Tapping the label, not only the checkbox, opens the terms dialog and ticks chTerms on
        // accept. decline() uses the other pair (chTerms, labelPrivacy), so both kinds of view are
        // covered.
        answer(activity, R.id.labelTerms, DialogInterface.BUTTON_POSITIVE);
        assertTrue(((CheckedTextView) activity.findViewById(R.id.chTerms)).isChecked());
        assertFalse(activity.findViewById(R.id.btnStart).isEnabled());
        answer(activity, R.id.chPrivacy, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
        ((TextView) activity.findViewById(R.id.teacherlogin)).setText("  Teacher@School.EXAMPLE ");
        activity.findViewById(R.id.btnStart).performClick();
        idle();
        assertEquals(LOGIN, AccountPrefs.getInstance(app).getTeacherLogin());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TeacherLoginFragment);
    }

    // Declining a dialog disables Start, clears the email and shows the error hint
    @Test
    public void decline() {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        answer(activity, R.id.chTerms, DialogInterface.BUTTON_POSITIVE);
        answer(activity, R.id.labelPrivacy, DialogInterface.BUTTON_POSITIVE);
        TextView email = activity.findViewById(R.id.teacherlogin);
        email.setText(LOGIN);
        // Privacy is declined after both were accepted, so Start must turn off even though terms
        // is still ticked.
        answer(activity, R.id.labelPrivacy, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.findViewById(R.id.btnStart).isEnabled());
        assertEquals("", email.getText().toString());
        assertEquals(activity.getString(R.string.errormail), email.getHint().toString());
    }
}
