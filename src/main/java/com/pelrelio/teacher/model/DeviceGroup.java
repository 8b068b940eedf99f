/*
 * Plain data for one teacher group: its identity (kind, id, title), the run-lock fields that
 * AppState fills in and compares, and the students loaded for it, looked up by id with
 * findStudent.
 */
package com.pelrelio.teacher.model;

import java.util.ArrayList;

/**
 * A class group of the teacher. description is who runs it (the lock owner), timestamp since
 * when, members the device ids in the run; students are loaded when the group is opened.
 */
public class DeviceGroup
{
    public int kind;
    public String id;
    public String title;
    public String description;
    public long timestamp;
    public ArrayList<String> members;
    /**
     * Starts empty rather than null, so findStudent can run before students are loaded and then
     * returns null.
     */
    public Student[] students = new Student[0];
    public boolean online = false;

    public DeviceGroup(int kind, String id, String title)
    {
        this.kind = kind;
        this.id = id;
        this.title = title;
        // An empty description marks a group nobody runs; AppState.getRunGroups filters on exactly
        // that.
        this.description = "";
        this.timestamp = 0L;
        this.members = new ArrayList<String>();
    }

    public Student findStudent(String id)
    {
        for (Student student : students)
        {
            if (student.id.equals(id))
            {
                return student;
            }
        }
        return null;
    }
}
