/*
 * Process-wide static state shared by the screens: the group list, the current group with its
 * mode, and the panel's states. setGroups replaces the list but carries lock fields over by id.
 * setGroupLock updates the lock on the list entry and on the current group alike, and selectGroup
 * opens a local session through LocalService. The panel states start at -1 and LockMode.Any, and
 * release returns them there.
 */
package com.pelrelio.teacher.state;

import android.app.Activity;
import android.content.Context;

import com.pelrelio.teacher.LocalService;
import com.pelrelio.teacher.model.DeviceGroup;
import com.pelrelio.teacher.model.LockMode;
import com.pelrelio.teacher.network.NetworkUtil;

import java.util.ArrayList;

/**
 * What the screens share: the teacher's groups, the current group (mode 0 local session, 1 cloud
 * run), the list order and the panel's states (internet, access, lock, volume).
 */
public class AppState {
    private static Context context = null;
    private static ArrayList<DeviceGroup> groups = new ArrayList<>();
    private static DeviceGroup current = null;
    private static int mode = 0;
    private static int sortMode = 0;
    private static int internetState = -1;
    private static int accessState = -1;
    private static int volumeMode = -1;
    private static LockMode lockMode = LockMode.Any;

    public static String groupIp = "";
    public static String groupConfig = "";

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static ArrayList<DeviceGroup> getGroups() {
        return groups;
    }

    /**
     * Takes the new list; an entry whose id was already there keeps the old lock fields. Changed
     * when forced or when the ids, titles or kinds differ.
     */
    public static boolean setGroups(ArrayList<DeviceGroup> list, boolean force) {
        // A size difference already counts as changed, and it also keeps groups.get(i) below from
        // running past the end of the old list.
        boolean changed = force || list.size() != groups.size();
        for (int i = 0; i < list.size(); i++) {
            DeviceGroup group = list.get(i);
            // Searched in the old list, since groups is only replaced after the loop.
            DeviceGroup old = findGroup(group.id);
            if (old != null) {
                group.description = old.description;
                group.timestamp = old.timestamp;
                // The old members list object itself is reused, not copied, so the old and new
                // entries share it.
                group.members = old.members;
            }
            // Compares position by position, so the same groups in another order count as changed.
            if (!changed) {
                DeviceGroup prev = groups.get(i);
                changed = !prev.id.equals(group.id) || !prev.title.equals(group.title) || prev.kind != group.kind;
            }
        }
        groups = list;
        return changed;
    }

    private static DeviceGroup findGroup(String id) {
        for (DeviceGroup group : groups) {
            if (group.id.equals(id)) return group;
        }
        return null;
    }

    public static int getGroupCount() {
        return groups.size();
    }

    public static DeviceGroup getGroup(int i) {
        return groups.get(i);
    }

    /** Index of the current group in the list, -1 none. */
    public static int getSelectedIndex() {
        // Matches by id rather than identity, because current may be an object from an earlier
        // list that setGroups has since replaced.
        for (int i = 0; current != null && i < groups.size(); i++) {
            if (groups.get(i).id.equals(current.id)) return i;
        }
        return -1;
    }

    public static DeviceGroup getCurrentGroup() {
        return current;
    }

    /** The cloud run's group; (-1, null) clears it. */
    public static void selectRunGroup(int index, DeviceGroup group) {
        // index is not stored; only the group object and mode 1 are kept.
        current = group;
        mode = 1;
    }

    /**
     * Control's local mode: the group at index becomes current and gets a local session, then its
     * students are loaded; -1 clears the current group.
     */
    public static void selectGroup(int index, Activity activity, String server) {
        // Only current is cleared; mode, groupIp and groupConfig keep their last values.
        if (index < 0) {
            current = null;
            return;
        }
        DeviceGroup group = groups.get(index);
        current = group;
        mode = 0;
        // Empty when NetworkUtil has no address.
        groupIp = NetworkUtil.getAddress();
        groupConfig = group.id;
        // current and mode are set before the server starts and the students load, so AppState
        // already reports the new group to code reached from these calls.
        LocalService.getInstance().startServer(server, group.title);
        LocalService.getInstance().loadStudents(group.id, group, 0, result -> LocalService.getInstance().sendMessage(2, null));
    }

    /** Sets who runs the group (description), since when and its members; true when they changed. */
    public static boolean setGroupLock(String groupId, String owner, long time, ArrayList<String> users) {
        boolean changed = false;
        for (DeviceGroup group : groups) {
            // Non-short-circuit |=, so setLock runs for every match even after changed is true.
            if (group.id.equals(groupId)) changed |= setLock(group, owner, time, users);
        }
        // The current group may be an entry of an earlier list.
        if (current != null && current.id.equals(groupId)) changed |= setLock(current, owner, time, users);
        return changed;
    }

    private static boolean setLock(DeviceGroup group, String owner, long time, ArrayList<String> users) {
        // members is compared with equals, so the same ids in the same order count as unchanged
        // even in a new list object; the caller's list is then stored as is.
        boolean changed = !group.description.equals(owner) || group.timestamp != time || !group.members.equals(users);
        group.description = owner;
        group.timestamp = time;
        group.members = users;
        return changed;
    }

    /** The groups someone runs. */
    public static ArrayList<DeviceGroup> getRunGroups() {
        ArrayList<DeviceGroup> list = new ArrayList<>();
        for (DeviceGroup group : groups) {
            if (!group.description.isEmpty()) list.add(group);
        }
        return list;
    }

    public static int getMode() {
        return mode;
    }

    public static int getSelectionMode() {
        return 1;
    }

    public static int getSortMode() {
        return sortMode;
    }

    public static void setSortMode(int m) {
        sortMode = m;
    }

    public static int getInternetState() {
        return internetState;
    }

    public static void setInternetState(int state) {
        internetState = state;
    }

    public static int getAccessState() {
        return accessState;
    }

    public static void setAccessState(int state) {
        accessState = state;
    }

    public static LockMode getLockMode() {
        return lockMode;
    }

    public static void setLockMode(LockMode m) {
        lockMode = m;
    }

    public static void setVolumeMode(int m) {
        volumeMode = m;
    }

    /** Clears the current group and the panel's states. */
    public static void release() {
        current = null;
        internetState = -1;
        accessState = -1;
        volumeMode = -1;
        lockMode = LockMode.Any;
    }
}
