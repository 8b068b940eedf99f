/*
 * Mutable per-device record filled either from the device's run-group state or from a local
 * session; every field has a default, so a Student read before any update shows an unknown
 * battery, a free timer, a normal power action and an open screen.
 */
package com.pelrelio.teacher.model;

/**
 * A student device of a group: who it is, whether it is picked, and the state the device writes
 * under rungroups/.../<id> (or, in a local session, whether it is connected and from where).
 */
public class Student {
    /**
     * DeviceGroup.findStudent matches on this with equals, so it must be set before the student is
     * looked up.
     */
    public String id = "";
    public String name = "";
    public String alias = "";
    public boolean editable = false;
    public boolean selected = false;
    public boolean connected = false;
    public String ip = "";
    /** dc == 1 */
    public boolean online = false;
    /** pr == 1, presence confirmed */
    public boolean active = false;
    /** dz, "?" unknown */
    public String battery = "?";
    /** dx */
    public boolean charging = false;
    /** cz */
    public int remainingTime = 0;
    /** cs: 1 free, 2 locked */
    public int timerState = 1;
    /** cc */
    public int ccValue = 0;
    /** co: 30 normal, 20 power off, 10 restart */
    public int powerAction = 30;
    /** ex, "mute" */
    public String audioState = "";
    /** fi: 100 open, 101 restricted, 102 blocked */
    public int screenState = 100;
}
