package com.google.firebase.database;

/** Stand-in for the Firebase Realtime Database error given to q.a (the in-memory tree never fails). */
public class c_2
{
    private final String message;

    public c_2(String message)
    {
        this.message = message;
    }

    @Override
    public String toString()
    {
        return "DatabaseError: " + this.message;
    }
}
