/*
 * Keeps one value listener per group id under the current group key, in static maps shared by all
 * callers. updateGroups brings the watched ids in line with the list it is given. When g() on an
 * update is non-null, the ac, at and _u children go to service.checkGroupAccess, and listeners
 * hear onChanged only if it returns true. Otherwise service.checkAccess runs and every listener
 * hears onRemoved.
 */
package com.pelrelio.teacher;

import com.google.firebase.database.b_2;
import com.google.firebase.database.c_2;
import com.google.firebase.database.e;
import com.google.firebase.database.q;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Watches the run header (rungroups/<groupKey>/<groupId>/x0) of each of the teacher's groups and
 * hands its lock owner, time and users to the service; registered NameListeners are told when a
 * group's run changed or is gone.
 */
public class NotificationHelper {
    /**
     * All state is static and shared by every caller; the service field is replaced by each
     * register or updateGroups call.
     */
    private static final ArrayList<NameListener> listeners = new ArrayList<NameListener>();
    private static final HashMap<String, e> refs = new HashMap<String, e>();
    private static final HashMap<String, q> watchers = new HashMap<String, q>();
    private static String currentKey = "";
    private static LocalService service;

    public static void register(LocalService service, NameListener listener) {
        NotificationHelper.service = service;
        // Duplicates are skipped, so each listener hears an event only once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static void unregister(NameListener listener) {
        listeners.remove(listener);
    }

    public static void updateGroups(LocalService service, String groupKey, ArrayList<String> groupIds) {
        NotificationHelper.service = service;
        // Iterates over a copy of the ids because unwatch removes them from refs. A new groupKey
        // drops every watch: going from key A to B with ids 1 and 2 unwatches both, then rewatches
        // them under B.
        for (String id : new ArrayList<String>(refs.keySet())) {
            if (!groupKey.equals(currentKey) || !groupIds.contains(id))
                unwatch(id);
        }
        currentKey = groupKey;
        for (String id : groupIds) {
            if (!refs.containsKey(id))
                watch(id);
        }
    }

    private static void unwatch(String id) {
        // refs and watchers always hold the same ids, so the removed listener is the one paired
        // with the removed ref.
        refs.remove(id).j(watchers.remove(id));
    }

    private static void watch(final String id) {
        q listener = new q() {
            @Override
            public void a(c_2 error) {
            }

            @Override
            public void b(b_2 snapshot) {
                try {
                    if (snapshot.g() != null) {
                        String owner = DataReader.getString(snapshot, "ac", "");
                        // A missing at reads as 0. A non-numeric one throws, and the catch below
                        // drops that update without calling any listener.
                        long time = Long.parseLong(DataReader.getString(snapshot, "at", "0"));
                        ArrayList<String> users = new ArrayList<String>();
                        for (b_2 user : snapshot.b("_u").d())
                            users.add(user.e());
                        if (service.checkGroupAccess(id, owner, time, users)) {
                            // Listeners are called from a copy of the list, so one may unregister
                            // inside its own callback.
                            for (NameListener listener : new ArrayList<NameListener>(listeners))
                                listener.onChanged(id);
                        }
                    } else {
                        service.checkAccess(id);
                        for (NameListener listener : new ArrayList<NameListener>(listeners))
                            listener.onRemoved(id);
                    }
                } catch (Exception ex) {
                }
            }
        };
        // The path uses currentKey as it stands when watch runs, which updateGroups sets first.
        e ref = com.google.firebase.database.g.b().f("rungroups/" + currentKey + "/" + id + "/x0");
        refs.put(id, ref);
        watchers.put(id, listener);
        ref.c(listener);
    }
}
