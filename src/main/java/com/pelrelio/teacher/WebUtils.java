/*
 * Stateless helpers apart from requestMode, a public static int that any caller can read or
 * change.
 */
package com.pelrelio.teacher;

/**
 * Small helpers for the unlock requests: the domain of a url, the time stamp, and the request
 * mode handed to HttpClient.
 */
public class WebUtils {
    public static int requestMode = 0;

    /** The host of url, with or without a scheme: "http://a.b/c" and "a.b/c" give "a.b". */
    public static String getDomain(String url) {
        String host = url;
        int scheme = host.indexOf("://");
        if (scheme >= 0)
            host = host.substring(scheme + 3);
        // Each end mark cuts the host in turn, so "a.b:8080/x?y#z" gives "a.b:8080"; a port is
        // kept.
        for (char end : new char[]{'/', '?', '#'}) {
            int index = host.indexOf(end);
            if (index >= 0)
                host = host.substring(0, index);
        }
        return host;
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }
}
