/*
 * Immutable except for the public key. AccountPrefs saves lists of these as Gson JSON, which uses
 * the field names, so renaming a field leaves that value unread in lists already saved.
 */
package com.pelrelio.teacher;

/**
 * A navigation a student device reported under dy: its type (1 blocked), domain, path, the
 * student's alias and the time it arrived.
 */
public class NavEvent {
    public String key;
    private int type;
    private String domain;
    private String path;
    private String alias;
    private String time;

    public NavEvent(String key, int type, String domain, String path, String alias, String time) {
        this.key = key;
        this.type = type;
        this.domain = domain;
        this.path = path;
        this.alias = alias;
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public String getDomain() {
        return domain;
    }

    public String getPath() {
        return path;
    }

    public String getAlias() {
        return alias;
    }

    public String getTime() {
        return time;
    }
}
