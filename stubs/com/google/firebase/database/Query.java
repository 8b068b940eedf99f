package com.google.firebase.database;

/**
 * Stand-in for a Firebase Realtime Database query ordered by a child: m = startAt, e = endAt,
 * b = single read of the children whose child value is a string within [start, end].
 */
public class Query
{
    private final e ref;
    private final String child;
    private String start;
    private String end;

    Query(e ref, String child)
    {
        this.ref = ref;
        this.child = child;
    }

    /**
     * This changes the query itself, whereas Firebase queries are immutable.
     */
    public Query m(String start)
    {
        this.start = start;
        return this;
    }

    public Query e(String end)
    {
        this.end = end;
        return this;
    }

    public void b(q listener)
    {
        this.ref.db.readRange(this.ref.path, this.child, this.start, this.end, listener);
    }
}
