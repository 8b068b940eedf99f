package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database snapshot: a copy of the value at a reference
 * (maps as Map<String, Object> in key order, whole numbers as Long, booleans, strings).
 */
public class b_2
{
    private final e ref;
    private final Object value;

    b_2(e ref, Object value)
    {
        this.ref = ref;
        this.value = value;
    }

    public Object g()
    {
        return this.value;
    }

    public b_2 b(String child)
    {
        return new b_2(this.ref.r(child), g.at(this.value, child));
    }

    public boolean c()
    {
        return this.value != null;
    }

    public Iterable<b_2> d()
    {
        ArrayList<b_2> children = new ArrayList<>();
        if (this.value instanceof Map)
        {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) this.value).entrySet())
            {
                children.add(new b_2(this.ref.r((String) entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public String e()
    {
        return this.ref.s();
    }

    public e f()
    {
        return this.ref;
    }

    public <T> T h(Class<T> type)
    {
        if (this.value == null || type.isInstance(this.value))
        {
            return type.cast(this.value);
        }
        if (this.value instanceof Number)
        {
            Number number = (Number) this.value;
            if (type == Integer.class) return type.cast(number.intValue());
            if (type == Long.class) return type.cast(number.longValue());
            if (type == Double.class) return type.cast(number.doubleValue());
        }
        // Any other mismatch throws here. Maps are never turned into custom classes, which
        // Firebase's getValue(Class) does by bean mapping.
        throw new RuntimeException("Failed to convert value of type " + this.value.getClass().getName() + " to " + type.getSimpleName());
    }

    public boolean j(String child)
    {
        return g.at(this.value, child) != null;
    }

    public boolean k()
    {
        return this.value instanceof Map && !((Map<?, ?>) this.value).isEmpty();
    }
}
