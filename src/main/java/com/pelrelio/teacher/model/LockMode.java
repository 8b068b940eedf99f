/*
 * Values the panel's lock state can take; AppState starts at Any and resets to it.
 */
package com.pelrelio.teacher.model;

/**
 * Lock state of the panel: Any unset, Query mixed, then one state shared by every device.
 */
public enum LockMode {
    Any, Query, Free, Lock, Poweroff, closesession
}
