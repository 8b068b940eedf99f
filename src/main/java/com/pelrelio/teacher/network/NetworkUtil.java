/*
 * Static network helpers that read the Wi-Fi and connectivity managers from the context saved by
 * init; every manager lookup needs init to have run first. The class also holds the local address,
 * which NetworkMonitor keeps current, with 0 meaning none. It converts between that int and dotted
 * text in both directions.
 */
package com.pelrelio.teacher.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Static network helpers bound to one context (init/release): the Wi-Fi and connectivity
 * managers, the local address (an int, big-endian: 127.0.0.1 is 0x7F000001) and its dotted form.
 */
public class NetworkUtil {
    private static Context context;
    /**
     * Package-private so NetworkMonitor can compare a new address with it before setting it.
     */
    static int localAddress = 0;

    public static void init(Context context) {
        NetworkUtil.context = context.getApplicationContext();
    }

    public static void release() {
        context = null;
    }

    public static WifiManager getWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Whether Wi-Fi is on (enabled true) or off (enabled false). */
    public static boolean checkWifi(boolean enabled) {
        return getWifiManager().isWifiEnabled() == enabled;
    }

    public static void enableWifi(boolean enabled) {
        getWifiManager().setWifiEnabled(enabled);
    }

    /** The first non-loopback IPv4 address of the machine's interfaces, else 127.0.0.1. */
    public static String getInterfaceAddress() {
        // Any exception while listing interfaces ends the search and falls through to the loopback
        // default.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        return address.getHostAddress();
                }
            }
        } catch (Exception e) { }
        return "127.0.0.1";
    }

    public static int addressToInt(String address) {
        String[] parts = address.split("\\.");
        int result = 0;
        for (String part : parts)
            result = (result << 8) | Integer.parseInt(part);
        return result;
    }

    public static String intToAddress(int address) {
        return ((address >>> 24) & 255) + "." + ((address >>> 16) & 255) + "." + ((address >>> 8) & 255) + "." + (address & 255);
    }

    public static void setLocalAddress(int address) {
        localAddress = address;
    }

    /** The local address as a dotted quad, "" when there is none. */
    public static String getAddress() {
        return hasAddress() ? intToAddress(localAddress) : "";
    }

    public static boolean hasAddress() {
        return localAddress != 0;
    }
}
