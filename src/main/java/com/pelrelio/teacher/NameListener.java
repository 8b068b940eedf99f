/*
 * Both methods receive the group id that NotificationHelper was watching.
 */
package com.pelrelio.teacher;

/**
 * Told when the run of a watched group changes or disappears.
 */
public interface NameListener {
    void onChanged(String groupId);

    void onRemoved(String groupId);
}
