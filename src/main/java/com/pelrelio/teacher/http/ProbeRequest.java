/*
 * execute reads only getMethod, which always returns GET.
 */
package com.pelrelio.teacher.http;

/**
 * The request HttpClient.execute sends: a plain GET.
 */
public class ProbeRequest {
    public String getMethod() {
        return "GET";
    }
}
