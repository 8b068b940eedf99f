/*
 * MainActivity2 passes anonymous instances and switches on the code they receive.
 */
package com.pelrelio.teacher;

/**
 * Receives the result code of an asynchronous service call (login, loadStudents).
 */
public interface ResultCallback {
    void onResult(int result);
}
