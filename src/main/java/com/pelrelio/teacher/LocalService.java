/*
 * Runs a bound, sticky Android service that carries a teacher device's login through FirebaseAuth
 * and the Firebase database, keeps its group, section and student-run data in step with AppState
 * and AccountPrefs, and forwards changes to one bound client as Messenger messages whose arg1
 * holds a code (0 CHANGEIP, 1 IAMHERE, 3 GROUPIP, 4 BASICDATA, 5 CHANGECONNECTION, 6 CHANGEGROUP).
 * Login goes from login to listenDevice to attachDevice, and a ten-second timer reports -10 if no
 * step finishes first. Once attached, deviceListener, sectionListener and requestListener keep
 * group titles, section prefixes and pending requests current. startRun and stopRuns hang
 * runListener on every student node under rungroups/groupKey/runId, and updateRunSettings and
 * updateRunGroups send values back to those same nodes. Separately, scanNetwork probes each host
 * of the local /24 over http and https, and every probe callback meets in onProbeResult under
 * probeLock, which chooses serverUrl.
 */
package com.pelrelio.teacher;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.pelrelio.lugusremotecontrol.R;
import com.pelrelio.teacher.http.HttpClient;
import com.pelrelio.teacher.http.ProbeRequest;
import com.pelrelio.teacher.model.ControlSession;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.model.Student;
import com.pelrelio.teacher.network.NetworkListener;
import com.pelrelio.teacher.network.NetworkMonitor;
import com.pelrelio.teacher.network.NetworkUtil;
import com.pelrelio.teacher.service.RuntimeHelper;
import com.pelrelio.teacher.state.AppState;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.q;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class LocalService extends Service implements NetworkListener, c.b.a.c_2
{
    private static final String TAG = "OnbookSCService";
    /**
     * The same binder, built around this service, is returned to every client from onBind.
     */
    private final IBinder binder = new LocalBinder<>(this);
    /**
     * Set in onCreate and cleared in onDestroy and shutdown; listeners and static callers reach
     * the service through it, so after destruction they find null and either skip their work or
     * end in their catch blocks.
     */
    private static LocalService instance = null;
    /**
     * Only the bound client's Messenger receives messages; setMessenger, clearMessenger,
     * sendMessage and sendBasicData all lock messengerLock, so a send never sees the messenger
     * halfway through being swapped.
     */
    private Messenger messenger = null;
    private Object messengerLock = new Object();
    /**
     * Guards session in isConnected, getSessionState, pauseServer and startServer, so closing the
     * old session and opening a new one appear to readers as one step.
     */
    private Object sessionLock = new Object();
    private ControlSession session = null;
    /**
     * Entries are matched by their c field; registerDevice updates an existing entry or appends a
     * new one, and resetServer(true) empties the list.
     */
    private ArrayList<c.b.a.a_2> pendingRequests = new ArrayList<c.b.a.a_2>();

    /**
     * Furthest stage the current login reached: 0 at start, 1 after the auth task succeeds, 3 or 4
     * after the device node is read, and -1, -2 or -10 on the failure paths; the timeout also
     * reports -10.
     */
    private int loginState = 0;
    /**
     * The search fields are static, so their values outlive an instance; scanNetwork resets them
     * before each scan and onProbeResult reads and sets them under probeLock.
     */
    private static String serverUrl = "";
    private static String principalName = "";
    private static boolean active = false;
    private static boolean probeFound = false;
    private static int probeTotal = 0;
    private static int probeCount = 0;
    private static boolean searchDone = false;
    /**
     * An empty groupKey means no group: hasGroup and hasRunContext test it, and every rungroups,
     * requests and schedule path is built from it.
     */
    private String groupKey = "";
    /**
     * Section string whose prefixes, from six characters upward in steps of two, refreshSections
     * keeps section references for.
     */
    private String sectionId = "";
    private String deviceKey = "";
    private String alias = "";
    /**
     * Static, created by initServer and set to null by stopServer; isServerRunning only checks
     * whether it is non-null.
     */
    private static c.b.a.b_2 mediaServer = null;
    /**
     * Last turls and tmsgs strings seen on the device node; deviceListener compares each new value
     * against them to decide whether to save it and report a change.
     */
    private String teacherUrls = "";
    private String teacherMessages = "";
    /**
     * Created in onCreate on the thread that runs it; probeTask and the delayed nav-event and
     * cleanup tasks of runListener all run on this handler.
     */
    private static Handler mainHandler;
    /**
     * Posted on mainHandler when the network reports CONNECTED and removed in onDestroy, so the
     * /24 scan starts on the handler's thread and not on the network callback.
     */
    private Runnable probeTask = new Runnable()
    {
        @Override
        public void run()
        {
            LocalService.this.scanNetwork();
        }
    };
    /**
     * Every probe callback enters onProbeResult through this lock, so the count and the found
     * check are read and updated together.
     */
    private Object probeLock = new Object();
    /**
     * Registered with NotificationHelper after the auth task succeeds and unregistered on auth
     * failure, logout and destroy; onChanged swallows errors so a failing group check cannot break
     * the caller's notification loop.
     */
    private NameListener nameListener = new NameListener()
    {
        @Override
        public void onChanged(String groupId)
        {
            try
            {
                LocalService.this.notifyGroupChanged(groupId);
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void onRemoved(String groupId)
        {
        }
    };
    /**
     * Callback of the login in progress; the timeout only reports to it while it is non-null, so
     * every path that ends a login sets it back to null.
     */
    private ResultCallback pendingCallback = null;
    private static String deviceId = null;
    private FirebaseAuth auth;
    /**
     * Kept so that logout and onDestroy can pass deviceListener to j on the same reference that
     * attachDevice passed it to c on.
     */
    private com.google.firebase.database.e devicesRef = null;
    /**
     * Static connection flag sent as CHANGECONNECTION: connectionListener sets it from the
     * database value, and startRun and the stopRuns success handlers force it to true.
     */
    private static boolean connected = false;
    /**
     * Maps each student id of the current run to the reference that carries runListener; stopRuns
     * hands every one back to j and clears the map.
     */
    private HashMap<String, com.google.firebase.database.e> runRefs = new HashMap<String, com.google.firebase.database.e>();
    /**
     * The run's x0 node; isConnected in mode 1 reports true exactly while this is non-null.
     */
    private com.google.firebase.database.e runRef = null;
    private com.google.firebase.database.e connectedRef = null;
    private com.google.firebase.database.e requestRef = null;
    /**
     * Empty unless a run is going; together with groupKey it decides hasRunContext.
     */
    private String runId = "";
    private static boolean serverSecure = false;
    private String lastKey = "";
    /**
     * Reused by every loadStudents call, which clears it first, so it only holds the devices found
     * by the latest query.
     */
    private ArrayList<LocalService.StudentInfo> students = new ArrayList<LocalService.StudentInfo>();
    /**
     * Keyed by section prefix, each entry pairing the prefix's reference with the last title
     * sectionListener saw for it.
     */
    private Map<String, LocalService.SectionRef> sectionRefs = new HashMap<String, LocalService.SectionRef>();

    /**
     * Ten seconds in total, and the one-second ticks do nothing. login starts it and every
     * finishing path cancels it; onFinish reports -10 only if pendingCallback is still set, then
     * clears it so the caller is not told twice through it.
     */
    private CountDownTimer timeoutTimer = new CountDownTimer(10000L, 1000L)
    {
        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            LocalService.this.loginState = -10;
            if (LocalService.this.pendingCallback != null)
            {
                LocalService.this.pendingCallback.onResult(LocalService.this.loginState);
                LocalService.this.pendingCallback = null;
            }
        }
    };
    /**
     * Listens on devices/deviceKey after attachDevice: rebuilds the group list from the groups and
     * egroup children, follows section changes, saves alias, teacher URLs and messages, and tells
     * the client once if anything changed.
     */
    private q deviceListener = new q()
    {
        @Override
        public void a(com.google.firebase.database.c_2 error)
        {
        }

        @Override
        public void b(com.google.firebase.database.b_2 snapshot)
        {
            try
            {
                // A node with no value takes the else branch, which drops every section reference
                // and clears the notified group list.
                if (snapshot.g() != null)
                {
                    // A secbase that no longer equals the groupKey read at login logs the device
                    // out, which clears groupKey and detaches this listener.
                    if (!((String) snapshot.b("secbase").g()).equals(LocalService.this.groupKey))
                    {
                        LocalService.this.logout();
                    }
                    else
                    {
                        ArrayList<DeviceGroup> entries = new ArrayList<DeviceGroup>();
                        // A non-empty sectionref replaces section; for example section 12345678
                        // with sectionref 123456 leaves the service following 123456.
                        String section = DataReader.getString(snapshot, "section", "");
                        String sectionRef = DataReader.getString(snapshot, "sectionref", "");
                        if (!sectionRef.equals(""))
                        {
                            section = sectionRef;
                        }

                        // Refreshing the section references before updateGroups below means the
                        // new prefixes already have references when titles arrive and
                        // resolveSectionPath runs again.
                        if (!LocalService.this.sectionId.equals(section))
                        {
                            LocalService.this.sectionId = section;
                            LocalService.this.refreshSections();
                        }

                        ArrayList<DeviceGroup> classGroups = new ArrayList<DeviceGroup>();
                        ArrayList<DeviceGroup> prefixedGroups = new ArrayList<DeviceGroup>();
                        // egroup children all get a gc- prefix; keys starting with t- become kind
                        // 3 and the rest kind 2, so key t-9 named X becomes DeviceGroup(3, gc-t-9,
                        // X) and key abc becomes kind 2 with id gc-abc.
                        if (snapshot.b("egroup").c())
                        {
                            for (com.google.firebase.database.b_2 item : snapshot.b("egroup").d())
                            {
                                String name = DataReader.asString(item, "");
                                String id = item.e();
                                if (id.startsWith("t-"))
                                {
                                    id = "gc-" + id;
                                    prefixedGroups.add(new DeviceGroup(3, id, name));
                                }
                                else
                                {
                                    id = "gc-" + id;
                                    classGroups.add(new DeviceGroup(2, id, name));
                                }
                            }
                        }

                        boolean changed;
                        String value;
                        // Each non-empty groups value becomes an entry with an empty title, kind 1
                        // if it starts with @ and kind 0 otherwise; updateGroups then fills in the
                        // title from the path.
                        if (snapshot.b("groups").c())
                        {
                            for (com.google.firebase.database.b_2 item : snapshot.b("groups").d())
                            {
                                value = DataReader.asString(item, "");
                                if (!value.equals(""))
                                {
                                    int kind = 0;
                                    if (value.startsWith("@"))
                                    {
                                        kind = 1;
                                    }
                                    entries.add(new DeviceGroup(kind, value, ""));
                                }
                            }
                        }

                        // The order of appending does not matter for display, because updateGroups
                        // sorts the list in place by kind rank and title.
                        entries.addAll(classGroups);
                        entries.addAll(prefixedGroups);
                        changed = LocalService.this.updateGroups(entries);
                        // alias, turls and tmsgs are each saved to AccountPrefs only when they
                        // differ from the held value, and any difference sets changed so the
                        // client hears once below.
                        if (snapshot.b("alias").c())
                        {
                            value = DataReader.getString(snapshot, "alias", "");
                            if (!value.equals(LocalService.this.alias))
                            {
                                LocalService.this.alias = value;
                                AccountPrefs.getInstance(LocalService.this).setAlias(value);
                                changed = true;
                            }
                        }

                        if (snapshot.b("turls").c())
                        {
                            value = DataReader.getString(snapshot, "turls", "");
                            if (!value.equals(LocalService.this.teacherUrls))
                            {
                                LocalService.this.teacherUrls = value;
                                AccountPrefs.getInstance(LocalService.this).setTeacherUrls(value);
                                changed = true;
                            }
                        }

                        if (snapshot.b("tmsgs").c())
                        {
                            value = DataReader.getString(snapshot, "tmsgs", "");
                            if (!value.equals(LocalService.this.teacherMessages))
                            {
                                LocalService.this.teacherMessages = value;
                                AccountPrefs.getInstance(LocalService.this).setTeacherMessages(value);
                                changed = true;
                            }
                        }

                        if (changed)
                        {
                            LocalService.this.sendBasicData();
                        }

                        // entries is already sorted by updateGroups, so the ids reach
                        // NotificationHelper in display order.
                        ArrayList<String> groupIds = new ArrayList<String>();

                        for (DeviceGroup entry : entries)
                            groupIds.add(entry.id);

                        NotificationHelper.updateGroups(LocalService.instance, LocalService.this.groupKey, groupIds);
                    }
                }
                else
                {
                    // With the node gone, emptying sectionId makes refreshSections drop every
                    // section reference, and the group list sent for notifications becomes empty.
                    if (!LocalService.this.sectionId.equals(""))
                    {
                        LocalService.this.sectionId = "";
                        LocalService.this.refreshSections();
                    }

                    NotificationHelper.updateGroups(LocalService.instance, LocalService.this.groupKey, new ArrayList<String>());
                }
            }
            catch (Exception e)
            {
                // Any failure while reading the snapshot is only logged; fields already updated
                // before the failure keep their new values.
                Log.d(TAG, e.toString());
            }
        }
    };
    /**
     * Attached by refreshSections to each section prefix; when a section's title changes it
     * re-titles the groups held in AppState and tells the client if that changed anything.
     */
    private q sectionListener = new q()
    {
        @Override
        public void a(com.google.firebase.database.c_2 error)
        {
        }

        @Override
        public void b(com.google.firebase.database.b_2 snapshot)
        {
            if (snapshot.g() != null)
            {
                // The key obtained through f().t().s() is looked up in sectionRefs, whose keys are
                // the prefixes refreshSections stored.
                String key = snapshot.f().t().s();
                LocalService.SectionRef ref = LocalService.this.sectionRefs.get(key);
                String title;
                // A section without a title yields an empty title, and resolveSectionPath keeps
                // the raw id for sections with an empty title.
                if (snapshot.b("title").c())
                {
                    title = snapshot.b("title").g().toString();
                }
                else
                {
                    title = "";
                }

                if (!ref.title.equals(title))
                {
                    ref.title = title;
                    // Runs updateGroups again on the current AppState list so that every path
                    // containing this section shows the new title.
                    if (LocalService.this.updateGroups(AppState.getGroups()))
                    {
                        LocalService.this.sendBasicData();
                    }
                }
            }
        }
    };
    /**
     * Attached to .info/connected by startRun; an error counts as disconnected, and both paths
     * report through getInstance so nothing is sent once the service is gone.
     */
    private q connectionListener = new q()
    {
        @Override
        public void a(com.google.firebase.database.c_2 error)
        {
            try
            {
                LocalService.connected = false;
                LocalService service = LocalService.getInstance();
                if (service != null)
                {
                    service.notifyConnectionChanged();
                }
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public void b(com.google.firebase.database.b_2 snapshot)
        {
            try
            {
                LocalService.connected = DataReader.asBoolean(snapshot, false);
                LocalService service = LocalService.getInstance();
                if (service != null)
                {
                    service.notifyConnectionChanged();
                }
            }
            catch (Exception e)
            {
            }
        }
    };
    /**
     * Attached by startRun to each student's node under the current run; every change copies the
     * node's values onto the matching Student of the current group and tells the client.
     */
    private q runListener = new q()
    {
        @Override
        public void a(com.google.firebase.database.c_2 error)
        {
            Log.d(TAG, error.toString());
        }

        @Override
        public void b(com.google.firebase.database.b_2 cshot)
        {
            try
            {
                // The node's key must match a student of the current group; for an unknown key st
                // is null and the update ends in the catch below.
                DeviceGroup runGroup = AppState.getCurrentGroup();
                final AccountPrefs prefs = AccountPrefs.getInstance(LocalService.instance);
                final Student st = runGroup.findStudent(cshot.e());
                Object value = cshot.g();
                // These defaults apply when the node has no value; fi 100 and co 30 are the same
                // numbers updateRunSettings writes for modes 6 and 0.
                int fiValue = 100;
                int coValue = 30;
                String dzText = "?";
                String exValue = "";
                int dcValue = 0;
                int prValue = 0;
                boolean dxEnabled = false;
                int czValue = 0;
                int csValue = 1;
                int ccValue = 0;
                if (value != null)
                {
                    dcValue = DataReader.getInt(cshot, "dc", 0);
                    prValue = DataReader.getInt(cshot, "pr", 0);
                    dzText = DataReader.getString(cshot, "dz", "?");
                    dxEnabled = DataReader.getBoolean(cshot, "dx", false);
                    czValue = DataReader.getInt(cshot, "cz", 0);
                    csValue = DataReader.getInt(cshot, "cs", 1);
                    ccValue = DataReader.getInt(cshot, "cc", 0);
                    coValue = DataReader.getInt(cshot, "co", 30);
                    exValue = DataReader.getString(cshot, "ex", "");
                    fiValue = DataReader.getInt(cshot, "fi", 100);

                    final HashMap<String, Object> vals = new HashMap<>();
                    try
                    {
                        // Every dy child becomes a NavEvent for the teacher's list and is also
                        // collected into vals so the whole batch can be handed on a few seconds
                        // later.
                        if (cshot.j("dy"))
                        {
                            Handler handler = LocalService.getHandler();

                            for (com.google.firebase.database.b_2 dshot : cshot.b("dy").d())
                            {
                                final String key = dshot.e();
                                final int ac = DataReader.getInt(dshot, "ac", 0);
                                dshot.b("ac").h(Integer.class);
                                final String co = DataReader.getString(dshot, "co", "");
                                final String de = DataReader.getString(dshot, "de", "");
                                // The time is taken now, when the value is read, not when the
                                // delayed task runs.
                                final String stamp = LocalService.getTimeString();
                                // The task reads the stored events, skips the event if one with
                                // the same key already exists, and saves the list otherwise, so
                                // the same dy entry seen twice is stored once.
                                Runnable task = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            boolean found = false;
                                            ArrayList<NavEvent> events = prefs.getNavEvents();

                                            for (NavEvent event : events)
                                            {
                                                if (event.key.equals(key))
                                                {
                                                    found = true;
                                                    break;
                                                }
                                            }

                                            if (!found)
                                            {
                                                events.add(new NavEvent(key, ac, co, de, st.alias, stamp));
                                                prefs.setNavEvents(events);
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                    }
                                };
                                // The 100 ms post puts every read-modify-write of the stored
                                // events on the handler thread, one after another.
                                handler.postDelayed(task, 100L);
                                vals.put(dshot.f().toString(), null);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }

                    // The collected null values are passed to y five seconds later; after
                    // onDestroy getHandler returns null, postDelayed throws, and the catch passes
                    // vals to y at once instead.
                    if (vals.size() > 0)
                    {
                        try
                        {
                            Handler mh = LocalService.getHandler();
                            Runnable deleteTask = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        com.google.firebase.database.g.b().e().y(vals);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            };
                            mh.postDelayed(deleteTask, 5000L);
                        }
                        catch (Exception e)
                        {
                            com.google.firebase.database.g.b().e().y(vals);
                        }
                    }
                }
                // Only the value 1 counts as true for dc and pr; any other number leaves online
                // and active false.
                st.online = dcValue == 1;
                st.active = prValue == 1;
                st.battery = dzText;
                st.charging = dxEnabled;
                st.remainingTime = czValue;
                st.timerState = csValue;
                st.ccValue = ccValue;
                st.powerAction = coValue;
                st.audioState = exValue;
                st.screenState = fiValue;
                // Called for every student node that changes, so a run with thirty students can
                // send thirty BASICDATA messages in a burst.
                LocalService.this.sendBasicData();
            }
            catch (Exception e)
            {
                Log.d(TAG, e.toString());
            }

        }
    };
    /**
     * Formats the current local time as hours and minutes on a 24-hour clock, for example 14:05.
     */
    public static String getTimeString()
    {
        return new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
    }

    /**
     * Listens on requests/groupKey/deviceKey: stores the content of each pending request as a JSON
     * list in AccountPrefs and then signals a group check.
     */
    private q requestListener = new q()
    {
        @Override
        public void a(com.google.firebase.database.c_2 error)
        {
        }

        @Override
        public void b(com.google.firebase.database.b_2 cshot)
        {
            try
            {
                AccountPrefs prefs = AccountPrefs.getInstance(LocalService.instance);
                ArrayList<String> pending = new ArrayList<String>();
                // Clearing the stored list first means a failure part-way through the loop leaves
                // it empty rather than stale.
                prefs.setPendingRequests("");

                if (cshot.k())
                {
                    // The resulting JSON text is what sendRequest searches with contains to refuse
                    // a domain that is already pending.
                    for (com.google.firebase.database.b_2 item : cshot.d())
                        pending.add(item.b("content").h(String.class));

                    prefs.setPendingRequests(new Gson().toJson(pending));
                }
                else
                    prefs.setPendingRequests("");

                // An empty id only matches a current group whose id is empty, so this usually just
                // sends CHANGEGROUP with false.
                LocalService.this.notifyGroupChanged("");
            }
            catch (Exception e)
            {
                Log.d(TAG, e.toString());
            }
        }
    };


    public static LocalService getInstance()
    {
        return instance;
    }

    /**
     * Orders group kinds by a fixed rank: kind 2 is 0, kind 3 is 1, kind 0 is 2, kind 1 is 3 and
     * any other kind is 4. Equal kinds return 0 so updateGroups falls back to comparing titles.
     */
    private int compareGroupEntries(DeviceGroup first, DeviceGroup second)
    {
        int firstKind = first.kind;
        int secondKind = second.kind;
        if (firstKind == secondKind)
        {
            return 0;
        }
        else
        {
            int firstRank;
            if (firstKind != 0)
            {
                if (firstKind != 1)
                {
                    if (firstKind != 2)
                    {
                        if (firstKind != 3)
                        {
                            firstRank = 4;
                        }
                        else
                        {
                            firstRank = 1;
                        }
                    }
                    else
                    {
                        firstRank = 0;
                    }
                }
                else
                {
                    firstRank = 3;
                }
            }
            else
            {
                firstRank = 2;
            }

            int secondRank;
            if (secondKind != 0)
            {
                if (secondKind != 1)
                {
                    if (secondKind != 2)
                    {
                        if (secondKind != 3)
                        {
                            secondRank = 4;
                        }
                        else
                        {
                            secondRank = 1;
                        }
                    }
                    else
                    {
                        secondRank = 0;
                    }
                }
                else
                {
                    secondRank = 3;
                }
            }
            else
            {
                secondRank = 2;
            }

            // For example kind 2 against kind 0 compares rank 0 with rank 2 and returns -1, so
            // egroup class entries come before plain groups.
            if (firstRank < secondRank)
            {
                return -1;
            }
            else
            {
                return firstRank > secondRank ? 1 : 0;
            }
        }
    }

    /**
     * Returns the 32-character md5 of the key followed by a fixed suffix, in lower case; login
     * uses it as the password for the device key.
     */
    private String hashPassword(String key)
    {
        return md5(key + "_SALT_PLACEHOLDER").toLowerCase();
    }

    /**
     * Drops the first hex digit of the md5 and puts c in front, so the key always has 32
     * characters, the same length as the digest.
     */
    private String buildDeviceKey(String code)
    {
        return "c" + md5(code).substring(1).toUpperCase();
    }

    // Replaces section ids in a group path with their titles, except for the last part
    private String resolveSectionPath(String path)
    {
        // For example abc/def/leaf, with abc titled Math and def without a title, becomes
        // Math/def/leaf; the last part stays as it is even when it is a known section.
        String[] parts = path.split("/");
        boolean replaced = false;

        for (int i = 0; i < parts.length - 1; ++i)
        {
            LocalService.SectionRef ref = this.sectionRefs.get(parts[i]);
            if (ref != null && !ref.title.equals(""))
            {
                parts[i] = ref.title;
                replaced = true;
            }
        }

        // The path is only rebuilt after a replacement, so a path with no known section comes back
        // exactly as given.
        if (replaced)
        {
            path = parts[0];

            for (int i = 1; i < parts.length; ++i)
            {
                path = path + "/" + parts[i];
            }
        }

        return path;
    }

    /**
     * Final login step: attaches deviceListener to the device node, reports 4 and ends the login.
     * No network or a thrown exception reports -10 instead.
     */
    private void attachDevice(Activity activity, ResultCallback callback)
    {
        if (this.isNetworkAvailable())
        {
            try
            {
                com.google.firebase.database.e ref = com.google.firebase.database.g.b().f("devices").r(this.deviceKey);
                this.devicesRef = ref;
                ref.c(this.deviceListener);
                this.loginState = 4;
                callback.onResult(4);
                this.pendingCallback = null;
                this.timeoutTimer.cancel();
                return;
            }
            catch (Exception e)
            {
            }
        }

        this.loginState = -10;
        callback.onResult(-10);
        this.pendingCallback = null;
        this.timeoutTimer.cancel();
    }

    /**
     * Builds the nested path of a section from its two-character levels, for example root sections
     * and section 12345678 give sections/123456/12345678/data. The section must have six
     * characters plus a multiple of two, otherwise substring throws.
     */
    private String buildSectionPath(String root, String section)
    {
        int length = 6;

        while (true)
        {
            String prefix = section.substring(0, length);
            if (prefix.equals(section))
            {
                return root + "/" + prefix + "/data";
            }

            root = root + "/" + prefix;
            length += 2;
        }
    }

    /**
     * Second login step: reads the device node, stores home PIN, subject and group key, loads the
     * schedule title and decides the result. No node gives -2, a matching PIN on a kind 1 device
     * goes on to attachDevice, and anything else gives 3.
     */
    private void listenDevice(final String pin, final Activity activity, final ResultCallback callback)
    {
        if (this.isNetworkAvailable())
        {
            try
            {
                com.google.firebase.database.e ref = com.google.firebase.database.g.b().f("devices").r(this.deviceKey);
                q listener = new q()
                {
                    @Override
                    public void a(com.google.firebase.database.c_2 error)
                    {
                        loginState = -10;
                        callback.onResult(loginState);
                        pendingCallback = null;
                        timeoutTimer.cancel();
                    }

                    @Override
                    public void b(com.google.firebase.database.b_2 cshot)
                    {
                        try
                        {
                            if (cshot.g() != null)
                            {
                                AccountPrefs prefs = AccountPrefs.getInstance(instance);
                                String homePin = DataReader.getString(cshot, "homepin", "");
                                prefs.setHomePin(homePin);
                                String schedule = DataReader.getString(cshot, "schedule", "");
                                prefs.setHomeSubject(DataReader.getString(cshot, "homesubject", ""));
                                // A kind that is missing or not a whole number counts as 0, which
                                // never passes the check below.
                                int kind = toInt(cshot.b("kind").g(), 0);
                                // groupKey is set before loadSchedule because loadSchedule does
                                // nothing while hasGroup is false.
                                groupKey = DataReader.getString(cshot, "secbase", "");
                                sectionId = "";
                                loadSchedule(schedule);
                                // Both the PIN and kind 1 must match; a correct PIN on a device of
                                // another kind still ends with 3.
                                if (homePin.equals(pin) && kind == 1)
                                {
                                    attachDevice(activity, callback);
                                    pendingCallback = null;
                                    timeoutTimer.cancel();
                                }
                                else
                                {
                                    loginState = 3;
                                    callback.onResult(loginState);
                                    pendingCallback = null;
                                    timeoutTimer.cancel();
                                }
                            }
                            else
                            {
                                loginState = -2;
                                callback.onResult(loginState);
                                pendingCallback = null;
                                timeoutTimer.cancel();
                            }
                        }
                        catch (Exception e)
                        {
                            loginState = -10;
                            callback.onResult(loginState);
                            pendingCallback = null;
                            timeoutTimer.cancel();
                        }

                    }
                };
                ref.b(listener);
                return;
            }
            catch (Exception e)
            {

            }
        }

        loginState = -10;
        callback.onResult(-10);
        pendingCallback = null;
        timeoutTimer.cancel();
    }

    /**
     * auth is only assigned here, called from onCreate; login, logout and onDestroy all use it
     * afterwards.
     */
    private void initFirebase()
    {
        com.google.firebase.h.p(this);
        this.auth = FirebaseAuth.getInstance();
    }

    /**
     * Makes sectionRefs hold exactly one reference per prefix of sectionId: new prefixes get a
     * reference with sectionListener, prefixes already held are kept, and the rest are detached
     * and removed.
     */
    private void refreshSections()
    {
        String section = this.sectionId;
        ArrayList<String> prefixes = new ArrayList<String>();

        // For example sectionId 12345678 gives the prefixes 12345678 and 123456; an empty
        // sectionId gives none, so every held reference is dropped.
        for (; section.length() >= 6; section = section.substring(0, section.length() - 2))
        {
            prefixes.add(section);
        }

        ArrayList<String> unused = new ArrayList<String>();

        for (String key : this.sectionRefs.keySet())
        {
            unused.add(key);
        }

        // Finding a prefix in unused removes it from that list, leaving in unused only the keys
        // that no prefix matched.
        for (int i = 0; i < prefixes.size(); ++i)
        {
            String prefix = prefixes.get(i);
            int index = unused.indexOf(prefix);
            if (index < 0)
            {
                com.google.firebase.database.e ref = com.google.firebase.database.g.b().f(this.buildSectionPath("sections", prefix));
                ref.c(this.sectionListener);
                this.sectionRefs.put(prefix, new LocalService.SectionRef(ref, ""));
            }
            else
            {
                unused.remove(index);
            }
        }

        while (unused.size() > 0)
        {
            String key = unused.get(0);
            LocalService.SectionRef ref = this.sectionRefs.get(key);
            if (ref != null)
            {
                ref.ref.j(this.sectionListener);
            }

            this.sectionRefs.remove(key);
            unused.remove(0);
        }

    }

    /**
     * Starts a scan of the local /24 for a server: resets the search state, then launches an http
     * and an https probe for hosts 1 to 254 on port 8088.
     */
    private void scanNetwork()
    {
        // The WiFi address is reversed so that the last octet sits in the low byte, which the
        // masking below replaces.
        int address = Integer.reverseBytes(NetworkUtil.getWifiManager().getConnectionInfo().getIpAddress());
        serverUrl = "";
        principalName = "";
        serverSecure = false;
        NetworkUtil.setLocalAddress(address);

        // Without a WiFi address the interface address is used for the scan; the value passed to
        // setLocalAddress above stays 0.
        if (address == 0)
        {
            address = NetworkUtil.addressToInt(NetworkUtil.getInterfaceAddress());
        }

        probeFound = false;
        probeTotal = 0;
        probeCount = 0;
        searchDone = false;

        for (int i = 1; !probeFound && i < 255; ++i)
        {
            address = (address & -256) + i;
            String host = NetworkUtil.intToAddress(address);
            ++probeTotal;
            this.probeHost(host + ":8088", false);
            ++probeTotal;
            this.probeHost(host + ":8088", true);
        }

    }

    /**
     * Sets the display title of kind 0 and kind 1 entries from their section paths, sorts the list
     * in place by kind rank and title, stores it in AppState, and reports whether anything
     * changed.
     */
    private boolean updateGroups(ArrayList<DeviceGroup> entries)
    {
        boolean changed = false;

        for (int i = 0; i < entries.size(); ++i)
        {
            DeviceGroup entry = entries.get(i);
            int kind = entry.kind;
            String title;
            // Kinds 2 and 3 keep the titles they were built with.
            if (kind != 0)
            {
                if (kind != 1)
                {
                    continue;
                }

                // The leading @ is removed before resolving and put back afterwards, so @abc/x
                // with abc titled Math gets the title @Math/x.
                title = this.resolveSectionPath(entry.id.substring(1));
                title = "@" + title;
                if (title.equals(entry.title))
                {
                    continue;
                }
            }
            else
            {
                title = this.resolveSectionPath(entry.id);
                if (title.equals(entry.title))
                {
                    continue;
                }
            }

            entry.title = title;
            changed = true;
        }

        Collections.sort(entries, new Comparator<DeviceGroup>()
        {
            @Override
            public int compare(DeviceGroup first, DeviceGroup second)
            {
                int order = compareGroupEntries(first, second);
                if (order == 0)
                {
                    order = first.title.compareTo(second.title);
                }

                return order;
            }
        });
        // setGroups comes first in the expression so it always runs, even when a title already
        // changed.
        return AppState.setGroups(entries, false) || changed;
    }

    /**
     * Tells the client the current address with code 0; only a restart request made while an
     * address exists also calls c on mediaServer.
     */
    private void notifyConnection(boolean restart)
    {
        if (NetworkUtil.hasAddress() && restart)
        {
            c.b.a.b_2 server = mediaServer;
            if (server != null)
            {
                server.c();
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("CHANGEIP", NetworkUtil.getAddress());
        this.sendMessage(0, bundle);
    }

    /**
     * Setting searchDone to true makes onProbeResult ignore every probe result until scanNetwork
     * starts a new search.
     */
    private void resetState()
    {
        serverUrl = "";
        principalName = "";
        serverSecure = false;
        probeFound = false;
        probeTotal = 0;
        probeCount = 0;
        searchDone = true;
        this.setServerInfo(false, "", "");
    }

    /**
     * Probes one host and reports exactly one result to onProbeResult in normal use; a two-line
     * response while nothing has been found yet counts as found.
     */
    private void probeHost(final String host, final boolean secure)
    {
        HttpClient client = new HttpClient()
        {
            // Set by every other callback, so onComplete only reports a failure when no other
            // callback already did.
            private boolean finished = false;

            @Override
            public void onComplete()
            {
                try
                {
                    if (!this.finished)
                    {
                        onProbeResult(false, "", "");
                    }
                }
                catch (Exception e)
                {
                }
            }

            @Override
            public void onError(String message)
            {
                try
                {
                    onProbeResult(false, "", "");
                }
                catch (Exception e)
                {
                }

                this.finished = true;
            }

            @Override
            public void onCancel()
            {
                try
                {
                    onProbeResult(false, "", "");
                }
                catch (Exception e)
                {
                }

                this.finished = true;
            }

            @Override
            public void onResponse(int code, ArrayList<String> lines)
            {
                try
                {
                    if (lines.size() == 2 && !LocalService.probeFound)
                    {
                        LocalService.probeFound = true;
                        StringBuilder stringBuilder;

                        if (secure)
                        {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append("https://");
                            stringBuilder.append(host);
                        }
                        else
                        {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append("http://");
                            stringBuilder.append(host);
                        }

                        String url = stringBuilder.toString();
                        String label = "CAP: " + host;
                        onProbeResult(true, url, label);
                    }
                    else
                    {
                        onProbeResult(false, "https://server.example/midess", "");
                    }

                    this.finished = true;
                } catch (Exception e) {}
            }

            @Override
            public void onFailure(int code, ArrayList<String> lines)
            {
                try
                {
                    onProbeResult(false, "", "");
                }
                catch (Exception e)
                {
                }

                this.finished = true;
            }
        };

        // A probe that throws before it is sent still counts as a finished probe, so probeCount
        // can still reach probeTotal.
        try
        {
            String url;
            ProbeRequest request;
            if (secure)
            {
                url = "https://" + host + "/mcservice/mcserver.php?id=" + "0001";
                request = new ProbeRequest();
            }
            else
            {
                url = "http://" + host + "/mcservice/mcserver.php?id=" + "0001";
                request = new ProbeRequest();
            }

            client.execute(url, 5, request, WebUtils.requestMode);
        }
        catch (Exception e)
        {
            this.onProbeResult(false, "", "");
        }
    }


    /**
     * An empty URL makes the default server URL the active one, not secure and with no principal
     * name.
     */
    private void setServerInfo(boolean secure, String url, String name)
    {
        serverUrl = url;
        serverSecure = secure;
        principalName = name;
        if (url.equals(""))
        {
            serverUrl = "https://server.example/midess";
            principalName = "";
            serverSecure = false;
        }

    }

    /**
     * On Android O and later creates a low-importance channel with no badge, vibration or sound
     * and returns its id; on older versions returns an empty string, which is what onCreate hands
     * to RuntimeHelper.
     */
    private String createChannel(Context context, String channelId)
    {
        String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String name = "iriscontrolteacher";

            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(name);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setSound(null, null);

            ((NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            result = channelId;
        }
        else
        {
            result = "";
        }

        return result;
    }

    /**
     * Sends code 5 with the current static connected flag.
     */
    private void notifyConnectionChanged()
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("CHANGECONNECTION", connected);
        this.sendMessage(5, bundle);
    }

    /**
     * Sends code 6; CHANGEGROUP is true only when the changed group is the current run group and
     * its description no longer equals the teacher login, in which case the run is stopped first.
     */
    private void notifyGroupChanged(String groupId)
    {
        boolean changed = false;
        DeviceGroup runGroup = AppState.getCurrentGroup();
        if (runGroup != null && runGroup.id.equals(groupId))
        {
            String owner = AccountPrefs.getInstance(this).getTeacherLogin();
            if (!runGroup.description.equals(owner))
            {
                this.stopRuns();
                changed = true;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("CHANGEGROUP", changed);
        this.sendMessage(6, bundle);
    }

    /**
     * Returns the upper-case hex md5 of the string's bytes in the platform charset, padded to 32
     * digits; an empty string is returned if MD5 is unavailable.
     */
    public static String md5(final String s)
    {
        final String MD5 = "MD5";
        String hash = "";

        try
        {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes(), 0, s.length());
            // BigInteger leaves out leading zeros, so a digest starting with byte 0x0F yields 31
            // hex digits until the loop below puts the 0 back.
            String hex = (new BigInteger(1, digest.digest())).toString(16);

            // left-pad to 32 hex digits
            for (hash = hex.toUpperCase(); hash.length() < 32; hash = "0" + hash)
            {

            }
        }
        catch (NoSuchAlgorithmException e)
        {

        }

        return hash;
    }

    /**
     * Null before onCreate and after onDestroy; runListener's delayed tasks depend on this.
     */
    public static Handler getHandler()
    {
        return mainHandler;
    }

    /**
     * Created on first use and kept only in a static field, so the id stays the same for as long
     * as the class stays loaded; startRun and stopRuns use it as this device's entry under _u.
     */
    public static String getLocalDeviceId()
    {
        if (deviceId == null)
        {
            deviceId = randomId();
        }

        return deviceId;
    }


    private static String randomId()
    {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(8);

        for (int i = 0; i < 8; ++i)
        {
            // nextFloat is below 1, so 97 plus at most 25 covers exactly a to z, giving ids such
            // as a_qwhxkzpe.
            builder.append((char) (97 + (int) (random.nextFloat() * 26)));
        }

        return "a_" + builder.toString();
    }

    /**
     * Stops the service and logs out through the held instance, then clears it; without an
     * instance it does nothing.
     */
    public static void shutdown()
    {
        LocalService service = instance;
        if (service != null)
        {
            service.stopSelf();
            instance.logout();
            instance = null;
        }
    }

    /**
     * Parses the value's text as an int; a com.google.firebase.database.b_2 value is first
     * replaced by its g() result. Null, fractions such as 2.5 and non-numeric text all return
     * defaultValue, while a Long 1 gives 1.
     */
    private int toInt(Object value, int defaultValue)
    {
        try
        {
            return Integer.parseInt((value instanceof com.google.firebase.database.b_2
                    ? ((com.google.firebase.database.b_2) value).g() : value).toString());
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * getIdentifier returns 0 when no string resource has that name, which localizeString treats
     * as not found.
     */
    private int getStringResourceId(String str)
    {
        return this.getApplicationContext().getResources().getIdentifier(str, "string", this.getPackageName());
    }

    /**
     * Stores the title of schedule/groupKey/schedule in AccountPrefs; without a group, or when the
     * node has no value, nothing is stored.
     */
    public void loadSchedule(String schedule)
    {
        if (this.hasGroup())
        {
            com.google.firebase.database.g.b().f("schedule").r(this.groupKey).r(schedule).b(new q()
            {
                @Override
                public void a(com.google.firebase.database.c_2 error)
                {
                }

                @Override
                public void b(com.google.firebase.database.b_2 snapshot)
                {
                    try
                    {
                        if (snapshot.g() != null)
                        {
                            AccountPrefs prefs = AccountPrefs.getInstance(LocalService.instance);
                            prefs.setScheduleTitle((String) snapshot.b("title").g());
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
    }

    public boolean isSearchDone()
    {
        return searchDone;
    }

    public ControlSession getSession()
    {
        return this.session;
    }

    /**
     * Mode 0 asks the current ControlSession, mode 1 asks whether a run's x0 reference is held,
     * and any other mode or any exception gives false.
     */
    public boolean isConnected()
    {
        try
        {
            int mode = AppState.getMode();
            if (mode == 0)
            {
                synchronized (this.sessionLock)
                {
                    ControlSession current = this.session;
                    if (current != null)
                    {
                        return current.isActive();
                    }

                    return false;
                }
            }

            if (mode == 1)
            {
                return this.runRef != null;
            }
        }
        catch (Exception e)
        {
        }

        return false;
    }

    public String getServerUrl()
    {
        return serverUrl;
    }

    /**
     * Returns 0 when there is no session.
     */
    public int getSessionState()
    {
        synchronized (this.sessionLock)
        {
            ControlSession current = this.session;
            if (current != null)
            {
                return current.getState();
            }
        }

        return 0;
    }

    /**
     * Falls back to the localized sprincipal string when no server answered with a name.
     */
    public String getPrincipalName()
    {
        String name;
        if (principalName.equals(""))
        {
            name = this.localizeString("sprincipal");
        }
        else
        {
            name = principalName;
        }

        return name;
    }

    /**
     * Returns the string resource named by key in the current locale, or the key itself when no
     * such resource exists.
     */
    public String localizeString(String key)
    {
        try
        {
            int id = this.getStringResourceId(key);
            if (id != 0)
            {
                key = this.getApplicationContext().getResources().getString(id);
            }
        }
        catch (Exception e)
        {
        }

        return key;
    }

    /**
     * Any exception, including a missing ConnectivityManager, counts as no network.
     */
    public boolean isNetworkAvailable()
    {
        boolean available = false;

        try
        {
            NetworkInfo info = NetworkUtil.getConnectivityManager().getActiveNetworkInfo();
            if (info != null && info.isConnected())
            {
                available = true;
            }
        }
        catch (Exception e)
        {
        }

        return available;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive()
    {
        active = true;
    }

    public void clearActive()
    {
        active = false;
    }

    /**
     * Sends one web-access request for the domain of url under
     * requests/groupKey/deviceKey/pushKey, with action, domain, details and timestamp in a single
     * multi-path update; a domain already pending is refused with a toast.
     */
    public void sendRequest(String url, int action, int mode)
    {
        try
        {
            if (this.hasGroup())
            {
                AccountPrefs prefs = AccountPrefs.getInstance(instance);
                HashMap<String, Object> values = new HashMap<String, Object>();
                String pushKey = com.google.firebase.database.g.b().e().v().s();
                String path = "/requests/" + this.groupKey + "/" + this.deviceKey + "/" + pushKey;
                String domain = WebUtils.getDomain(url);
                String details = "";
                if (mode == 0)
                {
                    details = url.replaceFirst(domain, "").replace("https://", "").replace("http://", "");
                }

                if (!prefs.getPendingRequests().contains(domain))
                {
                    values.put(path + "/action", action);
                    values.put(path + "/content", domain);
                    values.put(path + "/details", details);
                    values.put(path + "/timestamp", WebUtils.getTimestamp());
                    com.google.firebase.database.g.b().e().y(values).addOnSuccessListener(new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void result)
                        {
                            Toast.makeText(LocalService.this, LocalService.instance.getString(R.string.requestok), Toast.LENGTH_SHORT).show();
                        }
                    }).addOnFailureListener(new OnFailureListener()
                    {
                        @Override
                        public void onFailure(Exception e)
                        {
                            Toast.makeText(LocalService.this, LocalService.instance.getString(R.string.requesterror), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else
                {
                    Toast.makeText(this, instance.getString(R.string.requestexists), Toast.LENGTH_LONG).show();
                }
            }
        }
        catch (Exception e)
        {
            Toast.makeText(this, instance.getString(R.string.requesterror), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the messages locally and sends the stored JSON to the device's tmsgs; deviceListener
     * then sees a value different from teacherMessages and saves it again.
     */
    public void saveTeacherMessages(ArrayList<Element> messages)
    {
        AccountPrefs prefs = AccountPrefs.getInstance(this);
        prefs.setTeacherMessageList(messages);
        String json = prefs.getTeacherMessagesJson();
        com.google.firebase.database.g.b().f("devices").r(this.deviceKey).r("tmsgs").w(json);
    }

    /**
     * Same flow as saveTeacherMessages, for the device's turls field.
     */
    public void saveTeacherUrls(ArrayList<Element> urls)
    {
        AccountPrefs prefs = AccountPrefs.getInstance(this);
        prefs.setTeacherUrlList(urls);
        String json = prefs.getTeacherUrlsJson();
        com.google.firebase.database.g.b().f("devices").r(this.deviceKey).r("turls").w(json);
    }

    /**
     * Sends each student's current selection as pr, 1 for selected and 0 otherwise, under the
     * current run; without a run context nothing is sent.
     */
    public void updateRunGroups()
    {
        try
        {
            if (this.hasRunContext())
            {
                DeviceGroup runGroup = AppState.getCurrentGroup();
                Map<String, Object> values = new HashMap<String, Object>();

                for (int i = 0; i < runGroup.students.length; ++i)
                {
                    Student student = runGroup.students[i];
                    String path = "/rungroups/" + this.groupKey + "/" + this.runId + "/" + student.id + "/";
                    Integer value;
                    if (student.selected)
                    {
                        value = 1;
                        path = path + "pr";
                    }
                    else
                    {
                        value = 0;
                        path = path + "pr";
                    }

                    values.put(path, value);
                }

                if (values.size() > 0)
                {
                    com.google.firebase.database.g.b().e().y(values);
                }
            }
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Every address change restarts the server side, if an address exists, and tells the client
     * the new address.
     */
    @Override
    public void onAddressChanged(int address)
    {
        try {
            notifyConnection(true);
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    public boolean checkGroupAccess(String groupId, String name, long time, ArrayList<String> users)
    {
        return AppState.setGroupLock(groupId, name, time, users);
    }

    /**
     * Restarts the server by stopping it and creating a new one.
     */
    @Override
    public void b()
    {
        this.stopServer();
        this.initServer();
    }

    /**
     * Saves the PIN both on the device node and locally, so the next listenDevice compares against
     * the new value.
     */
    public void setHomePin(String pin) {
        com.google.firebase.database.g.b().f("devices").r(this.deviceKey).r("homepin").w(pin);
        AccountPrefs.getInstance(instance).setHomePin(pin);
    }

    /**
     * CONNECTED restarts the server, reports the address and queues a new /24 scan; every other
     * state only reports the address, without a restart or a scan.
     */
    @Override
    public void onNetworkStateChanged(NetworkInfo.State state)
    {
        try
        {
            switch (state)
            {
                case CONNECTED:
                    notifyConnection(true);
                    mainHandler.post(this.probeTask);
                    break;
                default:
                    notifyConnection(false);
                    break;
            }
        }
        catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    /**
     * Updates the pending request whose c equals id, or appends a new one; fifth is stored in e
     * and fourth in d.
     */
    public void registerDevice(String id, String name, boolean flag, String fifth, String fourth, String extra)
    {
        c.b.a.a_2 request = null;
        int index = 0;

        while (index < this.pendingRequests.size() && request == null)
        {
            if (this.pendingRequests.get(index).c.equals(id))
            {
                request = this.pendingRequests.get(index);
            }
            else
            {
                ++index;
            }
        }

        if (request == null)
        {
            request = new c.b.a.a_2();
            request.c = id;
            request.b = name;
            request.f = flag;
            request.d = fourth;
            request.e = fifth;
            this.pendingRequests.add(request);
        }
        else
        {
            request.c = id;
            request.b = name;
            request.f = flag;
            request.d = fourth;
            request.e = fifth;
            this.pendingRequests.set(index, request);
        }

    }

    /**
     * Starts or rejoins run runName for the current group and returns true only when every step
     * finished without an exception while a group was set.
     */
    public boolean startRun(final String runName, String action, boolean rejoin, boolean exclusive)
    {
        boolean started = false;
        // stopRuns first detaches the previous run's listeners and clears runId; its asynchronous
        // handlers later see the new runId set below and leave this run alone.
        this.stopRuns();

        try
        {
            if (this.hasGroup())
            {
                // With exclusive set, every other run owned by this teacher login is passed to
                // removeGroupRun, so the teacher keeps at most this one.
                if (exclusive)
                {
                    final String owner = AccountPrefs.getInstance(this).getTeacherLogin();
                    for (DeviceGroup other : AppState.getRunGroups())
                    {
                        if (!other.id.equals(runName))
                        {
                            if (other.description.equals(owner))
                            {
                                this.removeGroupRun(other.id);
                            }
                        }
                    }
                }

                DeviceGroup runGroup = AppState.getCurrentGroup();

                // runListener is attached to each student before the values are sent, so the first
                // values the students' nodes report are seen.
                for (int i = 0; i < runGroup.students.length; ++i)
                {
                    String studentId = runGroup.students[i].id;
                    com.google.firebase.database.e ref = com.google.firebase.database.g.b().f("rungroups").r(this.groupKey).r(runName).r(studentId);
                    ref.c(this.runListener);
                    this.runRefs.put(studentId, ref);
                }

                HashMap<String, Object> values = new HashMap<String, Object>();
                Date now = new Date();
                long time = now.getTime();
                this.runId = runName;
                String path;
                // A new run resets every student to the given action with pr 0 and records action,
                // start time and this device under x0; a rejoin only adds this device under _u and
                // marks every student selected locally.
                if (!rejoin)
                {
                    for (int i = 0; i < runGroup.students.length; ++i)
                    {
                        Student student = runGroup.students[i];
                        String studentPath = "/rungroups/" + this.groupKey + "/" + this.runId + "/" + student.id + "/";
                        values.put(studentPath + "ac", action);
                        values.put(studentPath + "pr", Integer.valueOf(0));
                    }

                    path = "/rungroups/" + this.groupKey + "/" + this.runId + "/x0/";
                    values.put(path + "ac", action);
                    values.put(path + "at", time);
                    values.put(path + "_u/" + getLocalDeviceId(), time);
                }
                else
                {
                    path = "/rungroups/" + this.groupKey + "/" + this.runId + "/x0/";
                    values.put(path + "_u/" + getLocalDeviceId(), time);

                    for (int i = 0; i < runGroup.students.length; ++i)
                    {
                        runGroup.students[i].selected = true;
                    }
                }

                com.google.firebase.database.g.b().e().y(values);
                this.runRef = com.google.firebase.database.g.b().f("rungroups").r(this.groupKey).r(this.runId).r("x0");
                this.runRef.u().f(null);
                // connected is forced to true until connectionListener reports the real value from
                // .info/connected.
                connected = true;
                this.notifyConnectionChanged();
                com.google.firebase.database.e infoRef = com.google.firebase.database.g.b().f(".info/connected");
                this.connectedRef = infoRef;
                infoRef.c(this.connectionListener);
                // The stored nav events are cleared so runListener collects only events of this
                // run.
                AccountPrefs.getInstance(instance).setNavEvents(new ArrayList<NavEvent>());
                started = true;
            }
        }
        catch (Exception e)
        {
        }

        return started;
    }

    /**
     * Records the device that announced itself and tells the client with code 1.
     */
    @Override
    public void d(String id, String name, boolean flag, String fifth, String fourth, String extra)
    {
        this.registerDevice(id, name, flag, fifth, fourth, extra);
        Bundle bundle = new Bundle();
        bundle.putString("IAMHERE", id);
        this.sendMessage(1, bundle);
    }

    @Override
    public void e()
    {
    }

    /**
     * Moves requestListener to requests/groupKey/deviceKey, detaching it from the old reference
     * first so it is never attached twice; without a group it stays detached.
     */
    public void listenRequests()
    {
        com.google.firebase.database.e ref = this.requestRef;
        if (ref != null)
        {
            ref.j(this.requestListener);
        }

        if (this.hasGroup())
        {
            com.google.firebase.database.e newRef = com.google.firebase.database.g.b().f("requests").r(this.groupKey).r(this.deviceKey);
            this.requestRef = newRef;
            newRef.u().f(null);
            this.requestRef.c(this.requestListener);
        }
    }

    @Override
    public void f()
    {
    }

    /**
     * Takes the group lock with no name, time 0 and no users, through the same AppState call as
     * checkGroupAccess.
     */
    public boolean checkAccess(String groupId) {
        return AppState.setGroupLock(groupId, "", 0L, new ArrayList<String>());
    }

    /**
     * Ends this device's part in the current run: always detaches runListener from every student,
     * and with a run context sends null for the run's data before releasing runRef and the
     * connection listener once that send succeeds.
     */
    public void stopRuns()
    {
        try
        {
            for (String key : this.runRefs.keySet())
            {
                com.google.firebase.database.e ref = this.runRefs.get(key);
                if (ref != null)
                {
                    ref.j(this.runListener);
                }
            }

            this.runRefs.clear();
            DeviceGroup runGroup = AppState.getCurrentGroup();
            if (runGroup != null && this.hasRunContext())
            {
                // The members without this device decide the cleanup: if others remain, for
                // example members a_x and this device, only this device's _u entry gets null; if
                // none remain, the whole run node gets null.
                ArrayList<String> users = new ArrayList<String>();

                for (String str : runGroup.members)
                {
                    users.add(str);
                }

                int index = users.indexOf(getLocalDeviceId());
                if (index >= 0)
                {
                    users.remove(index);
                }

                Map<String, Object> values;
                Task<Void> task;
                OnSuccessListener<Void> listener;
                if (users.size() > 0)
                {
                    values = new HashMap<String, Object>();
                    values.put("/rungroups/" + this.groupKey + "/" + this.runId + "/x0/_u/" + getLocalDeviceId(), null);
                    task = com.google.firebase.database.g.b().e().y(values);
                    listener = new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void result)
                        {
                            try
                            {
                                if (LocalService.this.hasRunContext())
                                {
                                    return; // a run started since this stop keeps its hook, listener and group
                                }

                                if (LocalService.this.runRef != null)
                                {
                                    LocalService.this.runRef.u().c();
                                    LocalService.this.runRef = null;
                                }

                                if (LocalService.this.connectedRef != null)
                                {
                                    LocalService.this.connectedRef.j(LocalService.this.connectionListener);
                                }

                                LocalService.connected = true;
                                AppState.selectRunGroup(-1, null);
                                LocalService.this.notifyConnectionChanged();
                            }
                            catch (Exception e)
                            {
                            }

                        }
                    };
                    task.addOnSuccessListener(listener);
                }
                else
                {
                    values = new HashMap<String, Object>();
                    values.put("/rungroups/" + this.groupKey + "/" + this.runId, null);
                    task = com.google.firebase.database.g.b().e().y(values);
                    listener = new OnSuccessListener<Void>()
                    {
                        @Override
                        public void onSuccess(Void result)
                        {
                            try
                            {
                                if (LocalService.this.hasRunContext())
                                {
                                    return; // a run started since this stop keeps its hook, listener and group
                                }

                                if (LocalService.this.runRef != null)
                                {
                                    LocalService.this.runRef.u().c();
                                    LocalService.this.runRef = null;
                                }

                                if (LocalService.this.connectedRef != null)
                                {
                                    LocalService.this.connectedRef.j(LocalService.this.connectionListener);
                                }

                                AppState.selectRunGroup(-1, null);
                                LocalService.connected = true;
                                LocalService.this.notifyConnectionChanged();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    };
                    task.addOnSuccessListener(listener);
                }
            }
            else
            {
                // Without a run context runRef and the connection listener are released at once,
                // and the run group selection and connected flag are left unchanged.
                try
                {
                    if (this.runRef != null)
                    {
                        this.runRef.u().c();
                        this.runRef = null;
                    }

                    com.google.firebase.database.e ref = this.connectedRef;
                    if (ref != null)
                    {
                        ref.j(this.connectionListener);
                    }
                }
                catch (Exception e)
                {
                }
            }

            // runId is cleared before the success handlers run, so their hasRunContext check is
            // only true if startRun has set a new run since.
            this.runId = "";
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sends null for the whole run node of runName in the current group; without a group it does
     * nothing.
     */
    public void removeGroupRun(String runName)
    {
        if (this.hasGroup())
        {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("/rungroups/" + this.groupKey + "/" + runName, null);
            com.google.firebase.database.g.b().e().y(values);
        }
    }

    /**
     * Sends code 4 with the current alias; the client receives only the alias here and reads the
     * groups and students from the shared state.
     */
    public void sendBasicData()
    {
        try
        {
            Bundle bundle = new Bundle();
            bundle.putString("BASICDATA", this.alias);
            Message message = Message.obtain();
            message.arg1 = 4;
            message.setData(bundle);
            synchronized (this.messengerLock)
            {
                Messenger target = this.messenger;
                if (target != null)
                {
                    target.send(message);
                }
            }

        }
        catch (Exception e) {
            Log.v(TAG, e.toString());
            Log.v(TAG, Log.getStackTraceString(e));
        }
    }

    public void setMessenger(Messenger target)
    {
        try {
            synchronized (this.messengerLock) {
                this.messenger = target;
            }
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    /**
     * Every probe result increments probeCount; once a probe has set probeFound, the result that
     * arrives ends the search with the URL and name it passes, and otherwise the last of
     * probeTotal results ends it with the default server.
     */
    public void onProbeResult(boolean success, String url, String name)
    {
        synchronized (this.probeLock)
        {
            int count = ++probeCount;
            if (!searchDone)
            {
                if (probeFound)
                {
                    searchDone = true;
                    this.setServerInfo(true, url, name);
                }
                else if (count >= probeTotal)
                {
                    searchDone = true;
                    this.setServerInfo(false, "", "");
                }
            }

        }
    }

    public void clearMessenger()
    {
        try {
            synchronized (this.messengerLock) {
                this.messenger = null;
            }
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    /**
     * The code travels in arg1, not Message.what; with no client bound the message is dropped.
     */
    public void sendMessage(int what, Bundle bundle)
    {
        try
        {
            Message message = Message.obtain();
            message.arg1 = what;
            if (bundle != null)
            {
                message.setData(bundle);
            }

            synchronized (this.messengerLock)
            {
                Messenger target = this.messenger;
                if (target != null)
                {
                    target.send(message);
                }
            }

        }
        catch (Exception e) {
            Log.v(TAG, e.toString());
            Log.v(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * With clear set the pending device requests are dropped before w is called on mediaServer.
     */
    public void resetServer(boolean clear)
    {
        if (clear)
        {
            this.pendingRequests.clear();
        }

        c.b.a.b_2 server = mediaServer;
        if (server != null)
        {
            server.w();
        }
    }

    /**
     * Pauses the session and server, then calls v and z on mediaServer and releases it; the final
     * assignment leaves mediaServer null even when those calls throw.
     */
    public void stopServer()
    {
        try {
            this.pauseServer();
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }

        try {
            if (mediaServer != null) {
                mediaServer.v(this);
                mediaServer.z(false);
                mediaServer = null;
            }
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }

        mediaServer = null;
    }

    /**
     * Sends one setting to the students of the current run, chosen by mode, in a single multi-path
     * update.
     */
    public void updateRunSettings(int mode, String arg)
    {
        try {
            if (hasRunContext()) {
                AccountPrefs prefs = AccountPrefs.getInstance(instance);
                ArrayList<Element> urls = prefs.getTeacherUrlList();
                ArrayList<String> pageUrls = new ArrayList<>();
                DeviceGroup runGroup = AppState.getCurrentGroup();
                int selectedCount = 0;
                boolean applyToAll = false;

                for (int i = 0; i < runGroup.students.length; ++i) {
                    Student st = runGroup.students[i];

                    // Only students who are both active and selected are counted, so a selection
                    // made up only of inactive students also counts as none.
                    if (st.active && st.selected) {
                        ++selectedCount;
                    }
                }

                // with no selected student the settings go to every present one
                if (selectedCount == 0) {
                    applyToAll = true;
                }

                Map<String, Object> vals = new HashMap<>();
                if (urls.size() > 0) {
                    for (Element url : urls) {
                        pageUrls.add(url.getValue());
                    }
                }

                String dk;
                for (int i = 0; i < runGroup.students.length; ++i) {
                    String runPath = "/rungroups/" + groupKey + "/" + runId + "/";
                    Student student = runGroup.students[i];
                    boolean affectDevice = student.selected || applyToAll;
                    // Inactive students are always skipped. For example with three active students
                    // and none of them selected, all three receive the setting.
                    if (!affectDevice || !student.active) continue;
                    switch (mode) {
                        case 0: {
                            dk = runPath + student.id;
                            vals.put(dk + "/co", 30);
                            vals.put(dk + "/cs", 2);
                            vals.put(dk + "/cc", 0);
                            break;
                        }
                        case 1: {
                            vals.put(runPath + student.id + "/co", 30);
                            vals.put(runPath + student.id + "/cs", 1);
                            vals.put(runPath + student.id + "/cc", 0);
                            break;
                        }
                        case 2: {
                            vals.put(runPath + student.id + "/co", 20);
                            vals.put(runPath + student.id + "/cs", 1);
                            vals.put(runPath + student.id + "/cc", 0);
                            break;
                        }
                        case 3: {
                            vals.put(runPath + student.id + "/co", 10);
                            vals.put(runPath + student.id + "/cs", 1);
                            vals.put(runPath + student.id + "/cc", 0);
                            break;
                        }
                        case 4: {
                            vals.put(runPath + student.id + "/fi", 101);
                            dk = runPath + student.id + "/fv";
                            vals.put(dk, null);
                            break;
                        }
                        case 5: {
                            vals.put(runPath + student.id + "/fi", 102);
                            // An empty teacher URL list sends null for fv; otherwise fv gets every
                            // stored URL in order.
                            if  (pageUrls.size() == 0) {
                                vals.put(runPath + student.id + "/fv", null);
                                break;
                            }
                            vals.put(runPath + student.id + "/fv", pageUrls);
                            break;
                        }
                        case 6: {
                            vals.put(runPath + student.id + "/fi", 100);
                            if  (pageUrls.size() == 0) {
                                vals.put(runPath + student.id + "/fv", null);
                                break;
                            }
                            vals.put(runPath + student.id + "/fv", pageUrls);
                            break;
                        }
                        case 7: {
                            // The URL is sent as chrome@@ followed by arg, together with the same
                            // fv list rule as modes 5 and 6.
                            vals.put(runPath + student.id + "/url", "chrome@@" + arg);
                            if  (pageUrls.size() == 0) {
                                vals.put(runPath + student.id + "/fv", null);
                                break;
                            }
                            vals.put(runPath + student.id + "/fv", pageUrls);
                            break;
                        }
                        case 8: {
                            dk = runPath + student.id + "/ex";
                            vals.put(dk, arg);
                            break;
                        }
                        case 9: {
                            vals.put(runPath + student.id + "/mt", prefs.getTeacherLogin());
                            dk = runPath + student.id + "/mg";
                            vals.put(dk, arg);
                            break;
                        }
                        case 10: {
                            if  (pageUrls.size() == 0) {
                                vals.put(runPath + student.id + "/fv", null);
                                break;
                            }
                            vals.put(runPath + student.id + "/fv", pageUrls);
                            break;
                        }
                        // An unknown mode adds nothing, so vals stays empty and nothing is sent.
                        default: {
                            break;
                        }
                    }
                }
                if  (vals.size() > 0) {
                    com.google.firebase.database.g.b().e().y(vals);
                }
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Disables the session under sessionLock and then calls t on mediaServer; errors are only
     * logged.
     */
    public void pauseServer()
    {
        try {
            synchronized (this.sessionLock) {
                if (this.session != null) {
                    this.session.setEnabled(false);
                }
            }

            if (mediaServer != null) {
                mediaServer.t();
            }
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    /**
     * First login step: resets the login state, derives the device key from code and the email and
     * password from it, and runs auth.h; success reports 1 to callback and then continues with
     * listenDevice, which reports a second result.
     */
    public void login(String code, final String pin, final Activity activity, final ResultCallback callback)
    {
        if (this.isNetworkAvailable())
        {
            this.pendingCallback = callback;
            this.timeoutTimer.start();
            this.loginState = 0;
            this.groupKey = "";
            this.sectionId = "";
            this.alias = "";
            // The device key is stored before the auth call so it stays available to later reads
            // even when the login fails.
            this.deviceKey = this.buildDeviceKey(code);
            AccountPrefs.getInstance(instance).setDeviceKey(this.deviceKey);
            String email = this.deviceKey + "@server.example";
            String password = this.hashPassword(this.deviceKey);
            this.auth.h(email, password).addOnCompleteListener(activity, new OnCompleteListener()
            {
                @Override
                public void onComplete(Task task)
                {
                    try
                    {
                        // A failed task reports -1 and unregisters the name listener.
                        if (!task.isSuccessful())
                        {
                            LocalService.this.loginState = -1;
                            NotificationHelper.unregister(LocalService.this.nameListener);
                            callback.onResult(LocalService.this.loginState);
                        }
                        else
                        {
                            LocalService.this.loginState = 1;
                            LocalService service = LocalService.this;
                            NotificationHelper.register(service, service.nameListener);
                            callback.onResult(LocalService.this.loginState);
                            // listenDevice reports again through the same callback, so a
                            // successful login reaches the caller as 1 followed by 4, 3 or -2.
                            LocalService.this.listenDevice(pin, activity, callback);
                        }
                    } catch (Exception e) {
                        NotificationHelper.unregister(LocalService.this.nameListener);
                        LocalService.this.loginState = -10;
                        callback.onResult(LocalService.this.loginState);
                        LocalService.this.pendingCallback = null;
                        LocalService.this.timeoutTimer.cancel();
                    }
                }
            }).addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(Exception e)
                {
                    LocalService.this.loginState = -10;
                    callback.onResult(LocalService.this.loginState);
                    LocalService.this.pendingCallback = null;
                    LocalService.this.timeoutTimer.cancel();
                }
            });
        }
        else
        {
            this.loginState = -10;
            callback.onResult(-10);
            this.pendingCallback = null;
            this.timeoutTimer.cancel();
        }
    }

    /**
     * Every client receives the same binder; the catch returns null only if something throws.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        try
        {
            return this.binder;
        }
        catch (Exception e) {
            Log.v(TAG, e.toString());
            return null;
        }
    }

    /**
     * Sets up the shared state in order: mainHandler and instance first because the helpers and
     * listeners use them, then the notification channel, the network monitor (added but disabled),
     * the server, the search state and finally Firebase.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        HttpClient.init();
        mainHandler = new Handler();
        instance = this;

        RuntimeHelper.init(this, TAG);

        NetworkUtil.init(this);

        AppState.init(this);

        String channelId = this.createChannel(this, "iriscontrolteacher");

        RuntimeHelper.setChannelId(channelId);

        try {
            NetworkMonitor.init(this);
            NetworkMonitor.addListener(this);
            NetworkMonitor.setEnabled(false);
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }

        Log.v(TAG, "LocaService onCreate end");
        this.initServer();
        this.resetState();
        this.initFirebase();
    }

    /**
     * Each cleanup step has its own try so one failure cannot skip the rest: auth, timer, handler
     * and HTTP client, server, network monitor, every database listener, then the run state flag
     * and group selection.
     */
    @Override
    public void onDestroy() {
        try {
            this.auth.i();
        } catch (Exception e) {

        }

        try {
            this.timeoutTimer.cancel();
        } catch (Exception e) {

        }

        try {
            mainHandler.removeCallbacks(this.probeTask);
            // mainHandler becomes null here, which sends runListener's later cleanups down their
            // immediate catch path.
            mainHandler = null;
            HttpClient.shutdown();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        try {
            this.stopServer();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        try {
            NetworkMonitor.removeListener(this);
            NetworkMonitor.release();
            NetworkUtil.release();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        try {
            // Every listener is handed back to j on the reference it was attached to, and the
            // notified group list is emptied.
            for (com.google.firebase.database.e ref : this.runRefs.values()) {
                ref.j(this.runListener);
            }
            for (LocalService.SectionRef ref : this.sectionRefs.values()) {
                ref.ref.j(this.sectionListener);
            }
            if (this.devicesRef != null) {
                this.devicesRef.j(this.deviceListener);
            }
            if (this.requestRef != null) {
                this.requestRef.j(this.requestListener);
            }
            if (this.connectedRef != null) {
                this.connectedRef.j(this.connectionListener);
            }
            NotificationHelper.unregister(this.nameListener);
            NotificationHelper.updateGroups(this, "", new ArrayList<String>());
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        try {
            RuntimeHelper.setRunning(false);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        try {
            AppState.selectGroup(-1, null, "");
            instance = null;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        super.onDestroy();
    }

    /**
     * START_STICKY asks Android to recreate the service after it is killed, without a redelivered
     * intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    /**
     * Replaces the current ControlSession with a new one for name, calls A on mediaServer with the
     * address and group config, and sends the group address with code 3.
     */
    public void startServer(String address, String name)
    {
        try
        {
            mediaServer.t();
            synchronized (this.sessionLock)
            {
                ControlSession current = this.session;
                if (current != null)
                {
                    current.close();
                    this.session = null;
                }
            }
        }
        catch (Exception e)
        {
            Log.v(TAG, e.toString());
        }

        try
        {
            synchronized (this.sessionLock)
            {
                this.session = new ControlSession(this, name);
                this.session.open();
            }

            mediaServer.A(address, AppState.groupConfig);
            Bundle bundle = new Bundle();
            bundle.putString("GROUPIP", AppState.groupIp);
            this.sendMessage(3, bundle);
        }
        catch (Exception e)
        {
            Log.v(TAG, e.toString());
        }

    }

    /**
     * Clears the group, section and alias, drops every section reference and run listener,
     * detaches the device and request listeners, empties the notified groups and calls auth.i.
     */
    public void logout()
    {
        this.groupKey = "";
        this.sectionId = "";
        this.alias = "";
        this.refreshSections();
        // groupKey is already empty here, so stopRuns takes its local branch and sends nothing
        // under rungroups.
        this.stopRuns();
        NotificationHelper.unregister(this.nameListener);

        try
        {
            com.google.firebase.database.e ref = this.devicesRef;
            if (ref != null)
            {
                ref.j(this.deviceListener);
            }

            com.google.firebase.database.e requests = this.requestRef;
            if (requests != null)
            {
                requests.j(this.requestListener);
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            NotificationHelper.updateGroups(instance, this.groupKey, new ArrayList<String>());
        }
        catch (Exception e)
        {
        }

        try
        {
            com.google.firebase.database.e requests = this.requestRef;
            if (requests != null)
            {
                requests.j(this.requestListener);
            }
        }
        catch (Exception e)
        {
        }

        this.auth.i();
    }

    public boolean isServerRunning()
    {
        return mediaServer != null;
    }

    /**
     * Turns WiFi on when the check fails, creates mediaServer, calls s on it with this service and
     * then marks it running.
     */
    public void initServer()
    {
        try
        {
            if (!NetworkUtil.checkWifi(true))
            {
                NetworkUtil.enableWifi(true);
            }

            c.b.a.b_2 server = new c.b.a.b_2(this);
            mediaServer = server;
            server.s(this);
            this.logServerState();
        }
        catch (Exception e)
        {
            Log.v(TAG, e.toString());
        }
    }

    /**
     * Calls z(true) on mediaServer and marks the runtime as running; without a server nothing
     * happens.
     */
    public void logServerState()
    {
        if (mediaServer != null)
        {
            mediaServer.z(true);
            Log.v(TAG, "Server Use IP " + NetworkUtil.getAddress());
            Log.v(TAG, "Server Display notification");
            RuntimeHelper.setRunning(true);
        }
    }

    public String getAlias()
    {
        return this.alias;
    }

    /**
     * True only while both a group and a run id are set.
     */
    public boolean hasRunContext()
    {
        return !this.groupKey.equals("") && !this.runId.equals("");
    }

    public boolean hasGroup()
    {
        return !this.groupKey.equals("");
    }

    /**
     * Queries devices by section from sectionId up to sectionId followed by twenty 9s, keeps the
     * devices of kind 0 that belong to groupId, and fills runGroup.students sorted by name.
     * callback gets 1 on success, 0 without network or on an early error, and -1 on a query error.
     */
    public void loadStudents(final String groupId, final DeviceGroup runGroup, final int mode, final ResultCallback callback)
    {
        try
        {
            String prefixed;
            // groupId is normalized to a gc- id, so abc and gc-abc both match egroup keys stored
            // as abc or as gc-abc.
            if (groupId.startsWith("gc-"))
            {
                prefixed = groupId;
            }
            else
            {
                prefixed = "gc-" + groupId;
            }

            this.students.clear();
            if (!this.isNetworkAvailable())
            {
                callback.onResult(0);
            }
            else
            {
                final String target = prefixed;
                String start = this.sectionId;
                // The appended 9s give an end bound after every section that begins with
                // sectionId.
                String end = this.sectionId + "99999999999999999999";
                com.google.firebase.database.g.b().f("devices").i("section").m(start).e(end).b(new q()
                {
                    @Override
                    public void a(com.google.firebase.database.c_2 error)
                    {
                        callback.onResult(-1);
                    }

                    @Override
                    public void b(com.google.firebase.database.b_2 cshot)
                    {
                        try
                        {
                            for (com.google.firebase.database.b_2 device : cshot.d())
                            {
                                boolean hasEGroup = false;
                                if (device.b("egroup").c())
                                {
                                    for (com.google.firebase.database.b_2 item : device.b("egroup").d())
                                    {
                                        item.g().toString();
                                        String key = item.e();
                                        if (!key.startsWith("gc-"))
                                        {
                                            key = "gc-" + key;
                                        }

                                        if (key.equals(target))
                                        {
                                            hasEGroup = true;
                                            break;
                                        }
                                    }
                                }

                                boolean hasGroup = false;
                                if (device.b("groups").c())
                                {
                                    for (com.google.firebase.database.b_2 item : device.b("groups").d())
                                    {
                                        String value = item.g().toString();
                                        item.e();
                                        if (value.equals(groupId))
                                        {
                                            hasGroup = true;
                                            break;
                                        }
                                    }
                                }

                                // A missing or non-numeric kind counts as 0, so such devices are
                                // kept when they match a group.
                                boolean isStudent = toInt(device.b("kind").g(), 0) == 0;
                                if (!hasGroup && !hasEGroup || !isStudent)
                                {
                                    continue;
                                }

                                StudentInfo info = new StudentInfo();
                                info.id = device.e();
                                if (device.b("alias").c())
                                {
                                    info.alias = device.b("alias").g().toString();
                                }

                                if (device.b("email").c())
                                {
                                    info.email = device.b("email").g().toString();
                                }

                                // The name is family name, comma, given name, for example Doe,
                                // Ann; without a family name the alias is used even if a given
                                // name exists.
                                if (device.b("familyname").c())
                                {
                                    info.name = device.b("familyname").g().toString();
                                    if (device.b("givenname").c())
                                    {
                                        info.name = info.name + ", " + device.b("givenname").g().toString();
                                    }
                                }
                                else
                                {
                                    info.name = info.alias;
                                }

                                LocalService.this.students.add(info);
                            }

                        } catch (Exception e)
                        {
                        }
                        // The array is built from whatever students were collected, so an error
                        // part-way through the loop still yields the devices found before it.
                        try {
                            runGroup.students = new Student[students.size()];

                            for (int i = 0; i < students.size(); ++i)
                            {
                                StudentInfo inf = students.get(i);
                                runGroup.students[i] = new Student();
                                runGroup.students[i].alias = inf.alias;
                                runGroup.students[i].name = inf.name;
                                runGroup.students[i].id = inf.id;
                                // Students can be edited only when mode is 0.
                                runGroup.students[i].editable = mode == 0;
                            }

                            AppState.setSortMode(0);
                            // Sorting ignores case, so anne and Bob sort as anne, Bob.
                            Arrays.sort(runGroup.students, new Comparator<Student>()
                            {
                                @Override
                                public int compare(Student first, Student second)
                                {
                                    return first.name.toLowerCase().compareTo(second.name.toLowerCase());
                                }
                            });
                            callback.onResult(1);

                        } catch (Exception e) {
                            Log.d("LS", e.toString());
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            // On an early error the list is emptied and callback gets 0, the same as having no
            // network.
            this.students.clear();
            callback.onResult(0);
        }

    }

    /**
     * Selects the group whose id equals openid; when none matches nothing is selected.
     */
    public void requestGroup(String openid, String server)
    {
        ArrayList<DeviceGroup> groups = AppState.getGroups();

        for (int i = 0; i < groups.size(); ++i)
        {
            if (groups.get(i).id.equals(openid))
            {
                AppState.selectGroup(i, null, server);
                return;
            }
        }
    }

    public String getGroupId()
    {
        return this.groupKey;
    }

    /**
     * Pairs a section reference with the last title sectionListener saw; the title starts empty,
     * which makes resolveSectionPath keep the raw id until a title arrives.
     */
    private class SectionRef
    {
        com.google.firebase.database.e ref;
        String title;

        SectionRef(com.google.firebase.database.e ref, String title)
        {
            this.ref = ref;
            this.title = title;
        }
    }

    /**
     * Device data gathered by loadStudents before it becomes a Student; every field starts empty,
     * not null, so the name comparison in the sort never meets null.
     */
    public class StudentInfo
    {
        public String id;
        public String email;
        public String name;
        public String alias;

        StudentInfo()
        {
            this.id = "";
            this.email = "";
            this.name = "";
            this.alias = "";
        }
    }
}
