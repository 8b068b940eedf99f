package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for the Firebase Realtime Database onDisconnect operations of a reference: f(value)
 * records what the server would write there on disconnect, c() cancels it; nothing disconnects.
 */
public class OnDisconnect
{
    private final e ref;

    OnDisconnect(e ref)
    {
        this.ref = ref;
    }

    public Task<Void> f(Object value)
    {
        synchronized (this.ref.db)
        {
            // This is only recorded here; Firebase writes it on the server once the client
            // disconnects.
            this.ref.db.onDisconnect.put(this.ref.path, value);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> c()
    {
        synchronized (this.ref.db)
        {
            this.ref.db.onDisconnect.keySet().removeIf(path -> path.equals(this.ref.path) || path.startsWith(this.ref.path + "/"));
        }
        return Tasks.forResult(null);
    }
}
