/*
 * Callbacks NetworkMonitor makes on each connectivity broadcast; the address passed is the
 * big-endian int that NetworkUtil stores.
 */
package com.pelrelio.teacher.network;

import android.net.NetworkInfo;

/**
 * Told by NetworkMonitor when the active network's state or the local address changes.
 */
public interface NetworkListener {
    void onNetworkStateChanged(NetworkInfo.State state);

    void onAddressChanged(int address);
}
