package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database reference: a path in the in-memory tree of g.
 * toString() is the path from the root ("/a/b"), usable as a path in a root update.
 */
public class e
{
    final g db;
    final String path;

    e(g db, String path)
    {
        this.db = db;
        this.path = path;
    }

    public e r(String child)
    {
        String result = this.path;
        for (String segment : g.segments(child))
        {
            result = result.isEmpty() ? segment : result + "/" + segment;
        }
        return new e(this.db, result);
    }

    public q c(q listener)
    {
        this.db.listen(this.path, listener);
        return listener;
    }

    public void b(q listener)
    {
        this.db.readOnce(this.path, listener);
    }

    public void j(q listener)
    {
        this.db.unlisten(this.path, listener);
    }

    public Task<Void> y(Map<String, Object> values)
    {
        LinkedHashMap<String, Object> updates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet())
        {
            updates.put(this.r(entry.getKey()).path, entry.getValue());
        }
        this.db.write(updates);
        return Tasks.forResult(null);
    }

    public Task<Void> w(Object value)
    {
        // Done at once; Firebase's task completes only when the server confirms the write.
        this.db.write(Collections.singletonMap(this.path, value));
        return Tasks.forResult(null);
    }

    public e v()
    {
        return this.r(this.db.pushKey());
    }

    public String s()
    {
        return this.path.isEmpty() ? null : this.path.substring(this.path.lastIndexOf('/') + 1);
    }

    public e t()
    {
        return this.path.isEmpty() ? null : new e(this.db, this.path.substring(0, Math.max(0, this.path.lastIndexOf('/'))));
    }

    public OnDisconnect u()
    {
        return new OnDisconnect(this);
    }

    public Query i(String child)
    {
        return new Query(this, child);
    }

    @Override
    public String toString()
    {
        // Firebase gives the full database URL here. The bare path is what lets it serve as a root
        // update key.
        return "/" + this.path;
    }
}
