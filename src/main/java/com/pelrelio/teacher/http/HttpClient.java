/*
 * Runs each request on a static pool of eight threads that init creates and shutdown stops; init
 * must come before execute. A worker opens the connection with the method from ProbeRequest and
 * reads the success or error body line by line. Then, holding the class lock, it calls exactly one
 * of onError, onResponse or onFailure, followed by onComplete. A request the pool rejects gets
 * onCancel and onComplete instead, so onComplete always follows exactly one outcome callback.
 */
package com.pelrelio.teacher.http;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * One HTTP request run on a small shared pool: the subclass hears the answer (2xx: onResponse,
 * other codes: onFailure, with the body's lines), an error, or a cancel after shutdown, and then
 * onComplete in every case; the callbacks of different requests never run at the same time.
 */
public abstract class HttpClient {
    private static ExecutorService executor;

    public static void init() {
        executor = Executors.newFixedThreadPool(8);
    }

    public static void shutdown() {
        // shutdownNow interrupts running requests and rejects later ones, which execute reports
        // through onCancel. init must run again before new requests.
        executor.shutdownNow();
    }

    public abstract void onResponse(int code, ArrayList<String> lines);

    public abstract void onFailure(int code, ArrayList<String> lines);

    public abstract void onError(String message);

    public abstract void onCancel();

    public abstract void onComplete();

    public void execute(final String url, final int timeoutSeconds, final ProbeRequest request, int mode) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    int code = 0;
                    ArrayList<String> lines = null;
                    String error = null;
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod(request.getMethod());
                        // Seconds become milliseconds, so 5 gives 5000; for HttpURLConnection, 0
                        // means no timeout.
                        connection.setConnectTimeout(timeoutSeconds * 1000);
                        connection.setReadTimeout(timeoutSeconds * 1000);
                        code = connection.getResponseCode();
                        // 2xx bodies come from the input stream and all others from the error
                        // stream. The error stream may be null, which gives an empty list.
                        lines = readLines(code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream());
                        connection.disconnect();
                    } catch (Exception e) {
                        // Any exception ends in onError alone and the code is dropped, even when
                        // it happens while reading a body after the code arrived.
                        error = e.toString();
                    }
                    // One request's callbacks at a time: a caller's check-then-act (the server
                    // search's probeFound) is not interleaved with another request's.
                    synchronized (HttpClient.class) {
                        if (error != null)
                            onError(error);
                        else if (code >= 200 && code < 300)
                            onResponse(code, lines);
                        else
                            onFailure(code, lines);
                        onComplete();
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // Rejected tasks never reach a worker, so these callbacks run on the calling thread
            // and without the class lock.
            onCancel();
            onComplete();
        }
    }

    private static ArrayList<String> readLines(InputStream stream) throws java.io.IOException {
        ArrayList<String> lines = new ArrayList<String>();
        if (stream == null)
            return lines;
        // Bodies are decoded as UTF-8 whatever charset the server declares, and readLine drops the
        // line endings.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine())
            lines.add(line);
        reader.close();
        return lines;
    }
}
