package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Authentication: h(email, password) signs in at once (a completed task,
 * successful when both are non-empty), i() signs out.
 */
public class FirebaseAuth
{
    private static FirebaseAuth instance;
    private String user;

    public static synchronized FirebaseAuth getInstance()
    {
        if (instance == null)
        {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<Object> h(String email, String password)
    {
        // Any non-empty pair succeeds at once; Firebase checks credentials on its servers.
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
        {
            return Tasks.forException(new Exception("sign-in refused"));
        }
        this.user = email;
        return Tasks.forResult(email);
    }

    public void i()
    {
        this.user = null;
    }
}
