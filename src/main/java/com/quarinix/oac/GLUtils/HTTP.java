/*
 * Runs one GET request at a time on a background thread and keeps the body as a string.
 * sendRequest waits while isRunning is set, appends the caller's query to a fixed base URL, joins
 * the previous thread, then starts run on a new one. On a 200 status, run stores the body in
 * response, sets XPlayer.lastErrorCode to 0 and calls close. close releases the stream and
 * connection and clears isRunning, which lets the next sendRequest go ahead.
 */
package com.quarinix.oac.GLUtils;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HTTP implements Runnable {
    public HttpURLConnection connection;
    public InputStream inputStream;
    public boolean isRunning;
    public String requestUrl;
    public String response;
    public Thread thread;

    public final void close() {
        if (this.connection != null) {
            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
            } catch (Exception e) {
            }
            try {
                this.connection.disconnect();
            } catch (Exception e2) {
            }
        }
        this.inputStream = null;
        this.connection = null;
        this.thread = null;
        System.gc();
        this.isRunning = false;
    }

    public void run() {
        try {
            // Turns off HTTP keep-alive for the whole process, alongside the per-request
            // Connection: close header.
            System.setProperty("http.keepAlive", "false");
            this.connection = (HttpURLConnection) new URL(this.requestUrl).openConnection();
            this.connection.setRequestMethod("GET");
            this.connection.setRequestProperty("Connection", "close");
            this.connection.setRequestProperty("User-Agent", Device.getUserAgent());
            this.connection.setRequestProperty("x-android-os-build-model", Build.MODEL);
            // Any status other than 200 leaves response unchanged and only closes the connection.
            if (this.connection.getResponseCode() == 200) {
                synchronized (this.connection) {
                    this.inputStream = this.connection.getInputStream();
                }
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                int read = 0;
                // Copies the body 16 bytes at a time until read returns -1; toString then decodes
                // it with the platform default charset.
                byte[] buffer = new byte[16];
                while (read != -1) {
                    read = this.inputStream.read(buffer, 0, 16);
                    if (read != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                }
                this.response = outputStream.toString();
                XPlayer.lastErrorCode = 0;
                close();
                this.isRunning = false;
                return;
            }
            close();
            this.isRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    public void sendRequest(String url) {
        // Polls every 50 ms until the current request's close clears isRunning; an interrupted
        // wait is ignored and the loop goes on.
        while (this.isRunning) {
            try {
                synchronized (this) {
                    wait(50L);
                }
            } catch (Exception e) {
            }
        }
        this.isRunning = true;
        this.requestUrl = "http://confirmation.publisher.example/android/3g_carrier.php?" + url;
        if (this.thread != null) {
            try {
                this.thread.join();
            } catch (Exception e2) {
            }
        }
        this.thread = new Thread(this);
        this.thread.start();
    }
}
