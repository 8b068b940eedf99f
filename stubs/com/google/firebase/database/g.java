/*
 * Nothing leaves this process: no server is contacted and no security rules are checked. The tree
 * lasts only as long as this singleton does, unlike Firebase's remote database.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database client (the database instance): one in-memory tree
 * of nested maps in this process, with its value listeners. Writes are applied at once; listeners
 * are told on the main looper with a fresh snapshot whenever the value at their path changed.
 */
public class g
{
    /** Firebase key order: keys that are 32-bit integers first (numerically), then the others. */
    static final Comparator<String> KEYS = (a, b) ->
    {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static g instance;
    private Object data;
    private long pushCount;
    private final ArrayList<Watch> watches = new ArrayList<>();
    /** What the server would write on disconnect (u().f(value)), by path; only recorded. */
    final HashMap<String, Object> onDisconnect = new HashMap<>();

    private static class Watch
    {
        final String path;
        final q listener;
        boolean active = true;

        Watch(String path, q listener)
        {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized g b()
    {
        if (instance == null)
        {
            instance = new g();
        }
        return instance;
    }

    public e e()
    {
        return new e(this, "");
    }

    public e f(String path)
    {
        return new e(this, "").r(path);
    }

    synchronized void listen(String path, q listener)
    {
        Watch watch = new Watch(path, listener);
        this.watches.add(watch);
        this.fire(watch, this.read(path));
    }

    synchronized void readOnce(String path, q listener)
    {
        this.fire(new Watch(path, listener), this.read(path));
    }

    synchronized void unlisten(String path, q listener)
    {
        for (int i = this.watches.size() - 1; i >= 0; --i)
        {
            Watch watch = this.watches.get(i);
            if (watch.path.equals(path) && watch.listener == listener)
            {
                watch.active = false;
                this.watches.remove(i);
            }
        }
    }

    /** Applies the values (full paths, null deletes) and tells the listeners whose value changed. */
    synchronized void write(Map<String, Object> values)
    {
        ArrayList<Watch> hit = new ArrayList<>();
        ArrayList<Object> before = new ArrayList<>();
        for (Watch watch : this.watches)
        {
            for (String path : values.keySet())
            {
                if (overlaps(watch.path, path))
                {
                    hit.add(watch);
                    before.add(this.read(watch.path));
                    break;
                }
            }
        }

        for (Map.Entry<String, Object> entry : values.entrySet())
        {
            this.data = put(this.data, segments(entry.getKey()), 0, normalize(entry.getValue()));
        }

        for (int i = 0; i < hit.size(); ++i)
        {
            Object now = this.read(hit.get(i).path);
            if (!Objects.equals(before.get(i), now))
            {
                this.fire(hit.get(i), now);
            }
        }
    }

    /** orderByChild(child).startAt(start).endAt(end): the children whose child is a string in range. */
    synchronized void readRange(String path, String child, String start, String end, q listener)
    {
        Object value = this.read(path);
        ArrayList<Map.Entry<String, Object>> rows = new ArrayList<>();
        if (value instanceof Map)
        {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
            {
                Object key = at(entry.getValue(), child);
                if (key instanceof String && (start == null || start.compareTo((String) key) <= 0)
                        && (end == null || end.compareTo((String) key) >= 0))
                {
                    rows.add(entry);
                }
            }
        }

        rows.sort((x, y) -> ((String) at(x.getValue(), child)).compareTo((String) at(y.getValue(), child)));
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> row : rows)
        {
            result.put(row.getKey(), row.getValue());
        }
        this.fire(new Watch(path, listener), result.isEmpty() ? null : result);
    }

    synchronized String pushKey()
    {
        // The last 12 characters come from a counter here. Firebase makes them random and
        // increments them only within one millisecond.
        return encode(System.currentTimeMillis(), 8) + encode(this.pushCount++, 12);
    }

    private void fire(final Watch watch, final Object value)
    {
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (watch.active)
            {
                watch.listener.b(new b_2(new e(this, watch.path), value));
            }
        });
    }

    /** A copy of the value at path (null when absent). */
    private Object read(String path)
    {
        // .info/connected always reads true here; Firebase reports the live connection state at
        // that path.
        return path.equals(".info/connected") ? Boolean.TRUE : copy(at(this.data, path));
    }

    static Object at(Object node, String path)
    {
        for (String segment : segments(path))
        {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    private static Object put(Object node, List<String> segments, int i, Object value)
    {
        if (i == segments.size())
        {
            return value;
        }
        if (value == null && !(node instanceof TreeMap))
        {
            return node;
        }

        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>(KEYS);
        Object child = put(map.get(segments.get(i)), segments, i + 1, value);
        if (child == null)
        {
            map.remove(segments.get(i));
        }
        else
        {
            map.put(segments.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    /** Stores values as Firebase does: whole numbers as Long, lists as maps keyed "0", "1", ... */
    private static Object normalize(Object value)
    {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            return ((Number) value).longValue();
        }
        if (value instanceof Float)
        {
            return ((Float) value).doubleValue();
        }
        // Lists stay maps when read back here, whereas Firebase's getValue() returns array-like
        // children as a List.
        if (value instanceof List)
        {
            HashMap<String, Object> items = new HashMap<>();
            for (int i = 0; i < ((List<?>) value).size(); ++i)
            {
                items.put(String.valueOf(i), ((List<?>) value).get(i));
            }
            value = items;
        }
        if (value instanceof Map)
        {
            TreeMap<String, Object> map = new TreeMap<>(KEYS);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                Object child = normalize(entry.getValue());
                if (child != null)
                {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        return value;
    }

    private static Object copy(Object value)
    {
        if (!(value instanceof TreeMap))
        {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) value).entrySet())
        {
            map.put(entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }

    /**
     * Any characters are accepted in a segment; Firebase rejects paths containing ., #, $, [ or ].
     */
    static List<String> segments(String path)
    {
        ArrayList<String> result = new ArrayList<>();
        for (String segment : path.split("/"))
        {
            if (!segment.isEmpty())
            {
                result.add(segment);
            }
        }
        return result;
    }

    private static boolean overlaps(String a, String b)
    {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private static Integer asInt(String key)
    {
        if (!key.matches("0|-?[1-9][0-9]{0,9}"))
        {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    private static String encode(long value, int length)
    {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; --i)
        {
            chars[i] = PUSH_CHARS.charAt((int) (value & 63));
            value >>>= 6;
        }
        return new String(chars);
    }
}
