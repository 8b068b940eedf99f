/*
 * Binds a server socket to AppState.groupIp, or to loopback when that is empty, on the static
 * port. It uses one acceptor thread and one thread per device. A device thread takes the first
 * line as the student id, adds a DeviceController to the shared clients list and marks the current
 * group's student. It then reads until the stream ends and undoes both. The static last keeps one
 * session on the port at a time. close stops accepting, drains the writer and then closes every
 * device socket; a closed session stays closed, since closed is never reset.
 */
package com.pelrelio.teacher.model;

import android.util.Log;

import com.pelrelio.teacher.LocalService;
import com.pelrelio.teacher.state.AppState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The local session of the current group: student devices connect over TCP on port and send
 * their id as the first line; each connection gets a DeviceController, and the student of the
 * current group is marked connected (with its ip) until the connection ends.
 */
public class ControlSession implements ClientRegistry {
    /** The setting: the port devices connect to. */
    public static int port = 8089;

    private final LocalService service;
    private final String name;
    private final ArrayList<DeviceController> clients = new ArrayList<>();
    /**
     * Runs its tasks one at a time in submission order; close lets queued ones finish before the
     * device sockets close.
     */
    final ExecutorService writer = Executors.newSingleThreadExecutor();
    volatile boolean enabled = true;
    private volatile ServerSocket server = null;
    private Thread acceptor = null;
    /**
     * Volatile because device threads read it while another thread closes the session.
     */
    private volatile boolean closed = false;
    private static ControlSession last = null;

    public ControlSession(LocalService service, String name) {
        this.service = service;
        this.name = name;
    }

    public void open() {
        // The port holds one session: a service destroyed with its session open left it listening.
        synchronized (ControlSession.class) {
            // A previous session is closed before this one binds, under the class lock shared by
            // every instance.
            if (last != null) last.close();
            last = this;
        }
        try {
            String host = AppState.groupIp.isEmpty() ? "127.0.0.1" : AppState.groupIp;
            final ServerSocket socket = new ServerSocket();
            // Reuse lets the bind succeed while the previous socket's port is still in a wait
            // state.
            socket.setReuseAddress(true);
            // If binding fails, the error is only logged and server stays null, so isActive
            // reports false.
            socket.bind(new InetSocketAddress(host, port));
            server = socket;
            acceptor = new Thread(() -> {
                try {
                    while (true) {
                        final Socket client = socket.accept();
                        // One thread per device keeps a silent device from holding up accept.
                        new Thread(() -> serve(client)).start();
                    }
                } catch (IOException e) {
                    // closed
                }
            }, "session-" + name);
            acceptor.start();
        } catch (IOException e) {
            Log.d("ControlSession", e.toString());
        }
    }

    /** Reads the device's id, then waits until the device goes away. */
    private void serve(Socket socket) {
        DeviceController controller = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String id = in.readLine();
            // A connection closed before its first line, or one arriving after close, registers
            // nothing. trim turns " s1 " into "s1".
            if (id != null && !closed) {
                controller = new DeviceController(this, id.trim(), socket);
                synchronized (clients) {
                    clients.add(controller);
                }
                // update comes after the add so getController finds the new controller.
                update(controller.id);
                // Later lines are read and discarded. The loop ends at end of stream, or when
                // close shuts the socket.
                while (in.readLine() != null) {
                }
            }
        } catch (IOException e) {
            // disconnected
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
        if (controller != null) {
            synchronized (clients) {
                clients.remove(controller);
            }
            // After removal, the student stays connected if another controller with the same id is
            // still in the list.
            update(controller.id);
        }
    }

    /** Marks the student of the current group connected while a controller has its id, and tells the screen. */
    private void update(String id) {
        // Once the session is closed, students keep their flags and no message is sent.
        if (closed) return;
        DeviceGroup group = AppState.getCurrentGroup();
        Student student = group == null ? null : group.findStudent(id);
        DeviceController controller = getController(id);
        if (student != null) {
            // ip comes from the newest controller with this id, since getController searches from
            // the end.
            student.connected = controller != null;
            if (controller != null) student.ip = controller.ip;
        }
        service.sendMessage(2, null);
    }

    @Override
    public DeviceController findClient(String ip) {
        synchronized (clients) {
            // Searching from the end makes the most recent connection win when two share an ip.
            for (int i = clients.size() - 1; i >= 0; i--) {
                if (clients.get(i).ip.equals(ip)) return clients.get(i);
            }
        }
        return null;
    }

    @Override
    public DeviceController getController(String id) {
        synchronized (clients) {
            for (int i = clients.size() - 1; i >= 0; i--) {
                if (clients.get(i).id.equals(id)) return clients.get(i);
            }
        }
        return null;
    }

    public void close() {
        closed = true;
        try {
            // Closing the server socket makes the blocked accept throw, which ends the acceptor
            // loop.
            if (server != null) server.close();
            // The port is free only once the thread blocked in accept has left it.
            if (acceptor != null) acceptor.join(1000);
        } catch (IOException | InterruptedException e) {
        }
        // Commands already queued (the release on close session) reach the devices first.
        writer.shutdown();
        try {
            // Waits at most one second; tasks still running after that go on while the sockets
            // close.
            writer.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        synchronized (clients) {
            for (DeviceController client : clients) {
                try {
                    // Closing each device socket ends its thread's read. That thread then finds
                    // the list cleared, and update returns early because the session is closed.
                    client.socket.close();
                } catch (IOException e) {
                }
            }
            clients.clear();
        }
    }

    public boolean isActive() {
        return server != null && !closed;
    }

    /** The number of connected devices. */
    public int getState() {
        synchronized (clients) {
            return clients.size();
        }
    }

    /** Nothing enables a session again (a new group makes a new one): a disabled session ends. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) close();
    }
}
