/*
 * Tests how the service finds a server on the local network when Wi-Fi connects, and the
 * HttpClient callbacks it relies on. connect fakes the Wi-Fi address and active network, then
 * sends the connectivity broadcast, which starts the search. Fake servers on loopback addresses,
 * bound to port 8088, answer it. Results are read from the service's server URL and principal name
 * once isSearchDone is true. call runs one HttpClient request and records every callback until
 * onComplete.
 */
package com.pelrelio.teacher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelrelio.teacher.http.HttpClient;
import com.pelrelio.teacher.http.ProbeRequest;
import com.pelrelio.teacher.network.NetworkUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkTest extends AppFixture {
    /** Wi-Fi on this address, connected: the broadcast Android sends. */
    void connect(String address) throws Exception {
        // Sets the Wi-Fi address and a connected Wi-Fi network before the broadcast, so the
        // service sees both when it reacts.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        // The length is the count of chars; it equals the byte count only because the bodies here
        // are ASCII.
        exchange.sendResponseHeaders(code, body.length());
        exchange.getResponseBody().write(body.getBytes("UTF-8"));
        exchange.close();
    }

    /** The callbacks one request through HttpClient heard, in order. */
    static List<String> call(String url) throws InterruptedException {
        // A thread-safe list, since callbacks may arrive off the test thread while await polls it.
        List<String> heard = new CopyOnWriteArrayList<>();
        new HttpClient() {
            public void onResponse(int code, ArrayList<String> lines) { heard.add("response " + code + " " + lines); }
            public void onFailure(int code, ArrayList<String> lines) { heard.add("failure " + code + " " + lines); }
            public void onError(String message) { heard.add("error"); }
            public void onCancel() { heard.add("cancel"); }
            public void onComplete() { heard.add("complete"); }
        }.execute(url, 5, new ProbeRequest(), 0);
        // onComplete comes last on every path, so once it is heard the list is final.
        await(() -> heard.contains("complete"));
        return heard;
    }

    // The network connects -> the /24 probed on 8088; 127.0.0.1's two-line answer sets URL and principal
    @Test
    public void serverSearch() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            // The two-line body is what makes this address count as a server.
            reply(exchange, 200, "mcserver\nok\n");
        });
        server.start();
        try {
            connect("127.0.0.1");
            await(service::isSearchDone);
        } finally {
            server.stop(0);
        }
        // URL and principal are built from the responding address and port; asked holds one path,
        // so the search sent this server one request.
        assertEquals("http://127.0.0.1:8088", service.getServerUrl());
        assertEquals("CAP: 127.0.0.1:8088", service.getPrincipalName());
        assertEquals(List.of("/mcservice/mcserver.php"), asked);
        // Four octets packed big-endian: 127 shifted left by 24, plus 1, gives 0x7F000001.
        assertEquals(0x7F000001, NetworkUtil.addressToInt("127.0.0.1"));
    }

    // The scan reaches .254 over http and https; an answer not of two lines is no server -> fallback URL
    @Test
    public void noServerFallsBack() throws Exception {
        ServerSocket socket = new ServerSocket(8088, 50, InetAddress.getByName("127.0.0.254"));
        List<String> seen = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            while (!socket.isClosed()) try (Socket s = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                // A first byte other than G is not a plain GET, so it is counted as the https
                // attempt and the socket closed.
                if (in.read() != 'G') {
                    seen.add("tls");
                    continue;
                }
                // The G already read is prefixed again so the stored request line is complete; the
                // headers are then skipped up to the blank line.
                seen.add("G" + in.readLine());
                while (!in.readLine().isEmpty()) ;
                // A one-line body is not the two-line answer, so this host is not taken as a
                // server.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nbusy\n".getBytes());
            } catch (Exception e) { }
        }).start();
        try {
            connect("127.0.0.1");
            // The search can end before both probes are recorded, so both conditions are awaited.
            await(() -> service.isSearchDone() && seen.size() == 2);
        } finally {
            socket.close();
        }
        // The TreeSet sorts the entries, so the order in which http and https arrived does not
        // matter.
        assertEquals("[GET /mcservice/mcserver.php?id=0001 HTTP/1.1, tls]", new TreeSet<>(seen).toString());
        // With no server found, the URL and principal name fall back to fixed values.
        assertEquals("https://server.example/midess", service.getServerUrl());
        assertEquals("Main server", service.getPrincipalName());
    }

    // A new Wi-Fi address -> CHANGEIP with it to the screen
    @Test
    public void addressChange() throws Exception {
        List<String> changes = new ArrayList<>();
        service.setMessenger(new Messenger(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 0) changes.add(msg.getData().getString("CHANGEIP"));
            }
        }));
        connect("127.0.0.2");
        await(service::isSearchDone);
        // The TreeSet drops repeats, so the address may be reported more than once but must be
        // only 127.0.0.2.
        assertEquals("[127.0.0.2]", new TreeSet<>(changes).toString());
    }

    // HttpClient: 2xx -> onResponse, other codes -> onFailure (with the lines), refused -> onError,
    // after shutdown -> onCancel; onComplete after each
    @Test
    public void httpClientPaths() throws Exception {
        // Port 0 lets the system choose a free port, read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> reply(x, x.getRequestURI().getPath().equals("/ok") ? 200 : 404, "a\nb\n"));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        assertEquals("[response 200 [a, b], complete]", call(base + "/ok").toString());
        assertEquals("[failure 404 [a, b], complete]", call(base + "/missing").toString());
        // With the server stopped the connection is refused, which must give onError and then
        // onComplete.
        server.stop(0);
        assertEquals("[error, complete]", call(base + "/ok").toString());
        // After shutdown a request must give onCancel and then onComplete; init in finally
        // restores the client for later tests.
        HttpClient.shutdown();
        try {
            assertEquals("[cancel, complete]", call(base + "/ok").toString());
        } finally {
            HttpClient.init();
        }
    }
}
