/*
 * Turns the values of b_2 snapshots into strings, ints and booleans, falling back to a default the
 * caller gives. The child variants apply the same conversion to what snapshot.b(child) returns.
 */
package com.pelrelio.teacher;

import com.google.firebase.database.b_2;

/**
 * Reads typed values from a database snapshot (or one of its children). Numbers arrive as Long
 * or String; a missing value or one that does not convert gives the default.
 */
public class DataReader {

    public static String getString(b_2 snapshot, String child, String def) {
        return asString(snapshot.b(child), def);
    }

    public static int getInt(b_2 snapshot, String child, int def) {
        Object value = snapshot.b(child).g();
        try {
            // A Number is truncated, so 3.9 gives 3, and a Long outside int range wraps.
            if (value instanceof Number)
                return ((Number) value).intValue();
            if (value != null)
                return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) { }
        return def;
    }

    public static boolean getBoolean(b_2 snapshot, String child, boolean def) {
        return asBoolean(snapshot.b(child), def);
    }

    public static String asString(b_2 snapshot, String def) {
        Object value = snapshot.g();
        return value == null ? def : value.toString();
    }

    public static boolean asBoolean(b_2 snapshot, boolean def) {
        Object value = snapshot.g();
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).longValue() != 0;
        // A string never gives the default: only "true" and "1" are true, so "TRUE" or "yes" read
        // as false.
        if (value instanceof String)
            return value.equals("true") || value.equals("1");
        return def;
    }
}
