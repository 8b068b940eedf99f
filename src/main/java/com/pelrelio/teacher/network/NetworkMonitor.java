/*
 * Watches connectivity broadcasts from init until release. On each one it optionally turns Wi-Fi
 * back on, then reads the active network's state and the Wi-Fi address. It stores that address in
 * NetworkUtil and passes both values to every registered listener. The listener list and the
 * enabled flag are static, so all callers share one monitor.
 */
package com.pelrelio.teacher.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Listens to connectivity broadcasts and tells its listeners the active network's state and,
 * when the Wi-Fi address changed, the new address; when enabled it switches Wi-Fi back on.
 */
public class NetworkMonitor {
    private static final ArrayList<NetworkListener> listeners = new ArrayList<NetworkListener>();
    private static boolean enabled = false;
    private static Context context;
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (enabled && !NetworkUtil.checkWifi(true))
                NetworkUtil.enableWifi(true);
            NetworkInfo info = NetworkUtil.getConnectivityManager().getActiveNetworkInfo();
            NetworkInfo.State state = info == null ? NetworkInfo.State.DISCONNECTED : info.getState();
            int address = Integer.reverseBytes(NetworkUtil.getWifiManager().getConnectionInfo().getIpAddress());
            // Compared before setLocalAddress overwrites the old value, so onAddressChanged fires
            // only on a real change, while every listener gets the state on every broadcast.
            boolean changed = address != NetworkUtil.localAddress;
            NetworkUtil.setLocalAddress(address);
            // Iterates a copy, so a listener may add or remove listeners from inside its callback
            // without a ConcurrentModificationException.
            for (NetworkListener listener : new ArrayList<NetworkListener>(listeners)) {
                listener.onNetworkStateChanged(state);
                if (changed)
                    listener.onAddressChanged(address);
            }
        }
    };

    public static void init(Context context) {
        // Registered on the application context so the receiver is not tied to any one activity;
        // release unregisters it from this same context.
        NetworkMonitor.context = context.getApplicationContext();
        NetworkMonitor.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void addListener(NetworkListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public static void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }

    public static void setEnabled(boolean enabled) {
        NetworkMonitor.enabled = enabled;
    }

    public static void release() {
        context.unregisterReceiver(receiver);
    }
}
