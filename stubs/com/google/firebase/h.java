/*
 * Lazily creates one shared instance and never reads the context.
 */
package com.google.firebase;

import android.content.Context;

/** Stand-in for the Firebase app: p(context) initializes it, which here only returns the instance. */
public class h
{
    private static h instance;

    public static synchronized h p(Context context)
    {
        if (instance == null)
        {
            instance = new h();
        }
        return instance;
    }
}
