/*
 * Holds one connected student device (its id, socket and the remote address read once from that
 * socket) within a ControlSession, and sends it numeric commands as newline-terminated decimal
 * text, queued on the session's writer rather than written on the caller's thread.
 */
package com.pelrelio.teacher.model;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One student device connected to a local session: sendCommand writes the command code as a line
 * on the device's socket, while the session is enabled.
 */
public class DeviceController {
    final ControlSession session;
    final String id;
    final String ip;
    final Socket socket;

    DeviceController(ControlSession session, String id, Socket socket) {
        this.session = session;
        this.id = id;
        this.ip = socket.getInetAddress().getHostAddress();
        this.socket = socket;
    }

    public void sendCommand(final int command) {
        // Checked only when the call is made, so a command queued before the session was disabled
        // is still written.
        if (!session.enabled) return;
        // Written on the session's writer thread: sockets may not be used on the main thread, and
        // one thread keeps the commands in order.
        session.writer.execute(() -> {
            try {
                // Command 30 goes out as the three bytes '3', '0', '\n'; a write error is only
                // logged, so the caller never learns of it and the device stays in its session.
                socket.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                Log.d("DeviceController", e.toString());
            }
        });
    }
}
