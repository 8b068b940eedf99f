/*
 * Shows the teacher's screens as fragments swapped into one container. A register form appears
 * while no login is saved, then the login form, the group list and, once a group is opened, the
 * control panel with a side menu. Actions go to the LocalService singleton. Answers come back
 * through ResultCallback or as Messages to the messenger, which the service holds only from
 * onResume to onPause. refresh reads every panel number from AppState's current group, so each
 * data message ends there. The static currentActivity gives other code the live instance.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.control.ControlFragment;
import com.pelrelio.teacher.control.MenuFragment;
import com.pelrelio.teacher.control.RegisterFragment;
import com.pelrelio.teacher.control.SelectGroupFragment;
import com.pelrelio.teacher.control.TeacherLoginFragment;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.model.LockMode;
import com.pelrelio.teacher.model.Student;
import com.pelrelio.teacher.state.AppState;

import java.util.ArrayList;

/**
 * The start: registers the teacher on first use, signs in, lists the groups and runs the control
 * panel of the opened group, with LocalService doing the work and sending back its messages.
 */
public class MainActivity2 extends FragmentActivity implements SelectGroupFragment.SelectGroupListener,
        MenuFragment.MenuListener, ControlFragment.OnFragmentInteractionListener {

    /**
     * Cleared in onDestroy only if it still points here, so an older instance finishing late does
     * not wipe out a newer one.
     */
    private static MainActivity2 currentActivity = null;

    private RegisterFragment registerFragment;
    private TeacherLoginFragment loginFragment;
    private ControlFragment controlFragment;
    private GroupAdapter groupAdapter;

    /**
     * The handler runs on the main looper, so the fragment updates it triggers happen on the UI
     * thread.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only arg1 is read; codes other than 4, 5 and 6 are ignored.
            switch (msg.arg1) {
                case 4: // BASICDATA
                case 5: // CHANGECONNECTION
                    refresh();
                    break;
                case 6: // CHANGEGROUP: my run was taken over
                    // A missing CHANGEGROUP key reads as false and only refreshes.
                    if (msg.getData().getBoolean("CHANGEGROUP")) showGroups();
                    else refresh();
                    break;
            }
        }
    });

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        // The service is started, not bound; onResume and onPause still check getInstance for
        // null.
        startService(new Intent(this, LocalService.class));
        setContentView(R.layout.activity_main2);
        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        // getTeacherLogin gives the empty string when nothing is saved, so a first run lands on
        // the register form.
        if (AccountPrefs.getInstance(this).getTeacherLogin().isEmpty()) {
            registerFragment = RegisterFragment.newInstance();
            show(registerFragment, null);
        } else {
            showLogin();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalService service = LocalService.getInstance();
        if (service != null) service.setMessenger(messenger);
        refresh(); // messages sent while another screen was in front were dropped
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalService service = LocalService.getInstance();
        if (service != null) service.clearMessenger();
    }

    @Override
    protected void onDestroy() {
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    private void show(Fragment main, Fragment menu) {
        // Committing now, rather than later, attaches the fragment before show returns, so
        // showGroups and showControl can call setAdapter and getList on it at once. Allowing state
        // loss lets this run even after the state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, main)
                .commitNowAllowingStateLoss();
        // With no menu the old one is removed, so the group list and login screens never keep the
        // panel's menu.
        Fragment old = getSupportFragmentManager().findFragmentById(R.id.menuContainer);
        if (menu != null)
            getSupportFragmentManager().beginTransaction().replace(R.id.menuContainer, menu).commitNowAllowingStateLoss();
        else if (old != null)
            getSupportFragmentManager().beginTransaction().remove(old).commitNowAllowingStateLoss();
        // The login button sits in the activity layout, so it is shown only while the current
        // loginFragment itself is in the container.
        findViewById(R.id.btnLogin).setVisibility(main == loginFragment ? View.VISIBLE : View.GONE);
    }

    private void showLogin() {
        loginFragment = TeacherLoginFragment.newInstance();
        show(loginFragment, null);
    }

    /**
     * Both buttons share one listener: the positive one accepts and the negative one declines, and
     * terms picks which answer registerFragment records. registerFragment must already be set.
     */
    private void showDialog(int title, int text, final boolean terms, boolean cancelable) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean accepted = which == DialogInterface.BUTTON_POSITIVE;
                if (terms) registerFragment.setTermsAccepted(accepted);
                else registerFragment.setPrivacyAccepted(accepted);
            }
        };
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setCancelable(cancelable)
                .setPositiveButton(R.string.accept, answer).setNegativeButton(R.string.decline, answer).show();
    }

    public void showTermsDialog(boolean cancelable) {
        showDialog(R.string.terms_title, R.string.terms_text, true, cancelable);
    }

    public void showPrivacyDialog(boolean cancelable) {
        showDialog(R.string.privacy_title, R.string.privacy_text, false, cancelable);
    }

    /** btnStart of the register screen (android:onClick). */
    public void onStartClick(View v) {
        // Saving the email as the login makes the next launch skip the register form.
        AccountPrefs.getInstance(this).setTeacherLogin(registerFragment.getEmail());
        showLogin();
    }

    private void login() {
        // The login is saved before the answer arrives, so a failed attempt still keeps what was
        // typed.
        AccountPrefs.getInstance(this).setTeacherLogin(loginFragment.getLogin());
        LocalService.getInstance().login(loginFragment.getLogin(), loginFragment.getPin(), this, new ResultCallback() {
            @Override
            public void onResult(int result) {
                int message;
                // Result 4 signs in; 3, -2, -1 and -10 each show a message, and any other code
                // does nothing.
                switch (result) {
                    case 4:
                        LocalService.getInstance().listenRequests();
                        showGroups();
                        return;
                    case 3:
                        message = R.string.login_wrongpin;
                        break;
                    case -2:
                        message = R.string.login_unknown;
                        break;
                    case -1:
                        message = R.string.login_refused;
                        break;
                    case -10:
                        message = R.string.login_nonetwork;
                        break;
                    default:
                        return;
                }
                Toast.makeText(MainActivity2.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showGroups() {
        // Without a panel, refresh only redraws the group list until a group is opened again.
        controlFragment = null;
        SelectGroupFragment fragment = SelectGroupFragment.newInstance();
        show(fragment, null);
        groupAdapter = new GroupAdapter(this, new String[0]);
        fragment.setAdapter(groupAdapter);
        fragment.getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // The row position is the index openGroup passes to AppState.getGroup.
                openGroup(i);
            }
        });
    }

    /** Leaves the run of the panel and shows the group list again. */
    public void reloadGroups() {
        LocalService.getInstance().stopRuns();
        showGroups();
    }

    private void openGroup(int i) {
        final DeviceGroup group = AppState.getGroup(i);
        final LocalService service = LocalService.getInstance();
        final String login = AccountPrefs.getInstance(this).getTeacherLogin();
        // Rejoin only my own run; another teacher's is taken over (their app gets CHANGEGROUP).
        final boolean rejoin = group.description.equals(login);
        if (rejoin) {
            // The service may still hold my run (Back, credentials forgotten): with no group
            // current, stopRuns lets go of it without leaving it.
            AppState.selectRunGroup(-1, null);
            service.stopRuns();
        }
        // The group is selected before its students load. If the callback does not report 1, the
        // group stays selected but the panel does not open.
        AppState.selectRunGroup(i, group);
        service.loadStudents(group.id, group, 0, new ResultCallback() {
            @Override
            public void onResult(int result) {
                if (result != 1) return;
                // rejoin is true only when the group's description equals the saved login.
                service.startRun(group.id, login, rejoin, true);
                showControl();
            }
        });
    }

    private void showControl() {
        controlFragment = ControlFragment.newInstance("", "");
        final MenuFragment menu = MenuFragment.newInstance();
        show(controlFragment, menu);
        // The three arrays are indexed by menu position and must keep the same length and order.
        // Positions 0 to 3 all open StudentsActivity and are told apart by the flag extra, so
        // battery at position 2 sends flag 2. The null at 5 opens the web page dialog instead of a
        // screen.
        final Class<?>[] screens = {StudentsActivity.class, StudentsActivity.class, StudentsActivity.class,
                StudentsActivity.class, EventsBlocksActivity.class, null, Control.class};
        int[] titles = {R.string.menu_students, R.string.menu_presence, R.string.menu_battery, R.string.menu_state,
                R.string.menu_navigations, R.string.menu_webpages, R.string.menu_localcontrol};
        int[] icons = {R.drawable.menu_students, R.drawable.menu_students, R.drawable.menu_students,
                R.drawable.menu_students, R.drawable.menu_navigations, R.drawable.menu_webpages,
                R.drawable.menu_localcontrol};
        ArrayList<MenuEntry> entries = new ArrayList<MenuEntry>();
        for (int i = 0; i < titles.length; i++) entries.add(new MenuEntry(getString(titles[i]), icons[i]));
        menu.setAdapter(new MenuAdapter(this, entries));
        menu.getList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                if (screens[i] == null) {
                    showWebPages();
                    return;
                }
                Intent intent = new Intent(MainActivity2.this, screens[i]).putExtra("flag", i);
                if (screens[i] == Control.class) startActivityForResult(intent, 1);
                else startActivity(intent);
            }
        });
        refresh();
    }

    private void showWebPages() {
        // The list is read fresh each time. Picking a row sends code 7 with its value, sets that
        // row's state to 1 and saves the whole list.
        final ArrayList<Element> urls = AccountPrefs.getInstance(this).getTeacherUrlList();
        new AlertDialog.Builder(this).setTitle(R.string.menu_webpages)
                .setAdapter(new WebAdapter(this, urls), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocalService.getInstance().updateRunSettings(7, urls.get(which).getValue());
                        urls.get(which).state = 1;
                        LocalService.getInstance().saveTeacherUrls(urls);
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, and Control is the only screen started for a result.
        // RESULT_OK (-1) and any other code do nothing here.
        if (resultCode == 0) showLogin(); // credentials forgotten
        else if (resultCode == 1) finish(); // session closed
    }

    /** Panel title, counts and icons from the current group; the group list's rows. */
    private void refresh() {
        // The group list rows redraw even when no panel is shown.
        if (groupAdapter != null) groupAdapter.notifyDataSetChanged();
        DeviceGroup group = AppState.getCurrentGroup();
        if (controlFragment == null || group == null) return;
        int present = 0, online = 0;
        // active and online are counted separately, so three students with two active and one
        // online show 3, 2 and 1.
        for (Student student : group.students) {
            if (student.active) present++;
            if (student.online) online++;
        }
        controlFragment.setTitle(group.title);
        controlFragment.setStatus1(String.valueOf(group.students.length));
        controlFragment.setStatus3(String.valueOf(present));
        controlFragment.setStatus6(String.valueOf(online));
        controlFragment.applyDeviceState();
        controlFragment.refreshAllIcons();
    }

    private void send(int code) {
        LocalService.getInstance().updateRunSettings(code, "");
    }

    /** Internet on. */
    public void onInternetOnAction(int access) {
        AppState.setInternetState(1);
        // access 1 sends 4 and any other value sends 6. The codes are shared:
        // onRestrictAccessAction also sends 4, and onInternetOffAction sends 5.
        send(access != 1 ? 6 : 4);
    }

    /** Internet off. */
    public void onInternetOffAction() {
        AppState.setInternetState(0);
        send(5);
    }

    /** Release access. */
    public void onReleaseAccessAction(int internet) {
        AppState.setAccessState(0);
        // internet 0 sends 5; anything else sends 6.
        send(internet == 0 ? 5 : 6);
    }

    /** Restrict access. */
    public void onRestrictAccessAction() {
        AppState.setAccessState(1);
        send(4);
    }

    /** Lock. */
    public void onLockAction() {
        // The lock mode is recorded in AppState before the command goes out.
        AppState.setLockMode(LockMode.Lock);
        send(0);
    }

    /** Unlock. */
    public void onUnlockAction() {
        AppState.setLockMode(LockMode.Free);
        send(1);
    }

    public void onPowerOffAction() {
        send(2);
    }

    /** Restart. */
    public void onRestartAction() {
        send(3);
    }
}
