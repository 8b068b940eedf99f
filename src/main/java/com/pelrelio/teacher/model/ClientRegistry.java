/*
 * ControlSession implements both lookups and returns null when no connected device matches.
 */
package com.pelrelio.teacher.model;

/**
 * The devices connected to a local session, found by address or by student id.
 */
public interface ClientRegistry {
    DeviceController findClient(String ip);

    DeviceController getController(String id);
}
