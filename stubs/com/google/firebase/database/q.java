/*
 * Two-callback listener contract.
 */
package com.google.firebase.database;

/** Stand-in for the Firebase Realtime Database value listener: a = cancelled (error), b = data. */
public interface q
{
    void a(c_2 error);

    void b(b_2 snapshot);
}
