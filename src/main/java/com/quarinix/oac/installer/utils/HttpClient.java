/*
 * Opens buffered HTTP GET streams with a shared, growable pair of timeouts and a User-Agent
 * extended with an app tag. One connection lives in the instance field at a time, so each open
 * replaces the last and close disconnects it. The static timeouts apply to every instance and can
 * only grow.
 */
package com.quarinix.oac.installer.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpClient {

    public static int connectTimeout = 60000;
    public static int readTimeout = 180000;

    public HttpURLConnection connection;

    /**
     * Open connection
     *
     * @param url URL to connect to
     * @return InputStream stream
     */
    public final BufferedInputStream openConnection(String url) throws IOException {
        // Only spaces are escaped; any other character goes into the URL unchanged.
        connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        String userAgent = System.getProperty("http.agent");
        if (userAgent == null)
            userAgent = "";
        // When the system property is absent, the header still begins with this space.
        userAgent += ' ' + "OAC-Official-Android-v1.3.0";

        connection.setRequestProperty("User-Agent", userAgent);
        connection.connect();
        return new BufferedInputStream(connection.getInputStream(), 1024 * 1024);
    }

    /**
     * Open connection with offset
     *
     * @param url    URL to connect to
     * @param start  Start offset
     * @param offset Offset
     * @return InputStream stream
     */
    public final BufferedInputStream openConnection(String url, long start, long offset) throws IOException {
        connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();

        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        String userAgent = System.getProperty("http.agent");
        if (userAgent == null)
            userAgent = "";
        userAgent += ' ' + "OAC-Official-Android-v1.3.0";

        connection.setRequestProperty("User-Agent", userAgent);

        // The requested range is open-ended and begins at offset plus start: start 100 and offset
        // 50 give "bytes=150-".
        connection.setRequestProperty("Range", "bytes=" + (offset + start) + '-');
        connection.connect();
        return new BufferedInputStream(connection.getInputStream(), 1024 * 1024);
    }

    /**
     * Increment connect timeout
     */
    public static void incrementConnectionTimeout() {
        // Each call adds 12 s to the connect timeout and 36 s to the read timeout while each is
        // below its cap, so five calls from the defaults reach 120 s and 360 s.
        if (connectTimeout < 120000)
            connectTimeout += 12000;
        if (readTimeout < 360000)
            readTimeout += 36000;
    }

    /**
     * close connection
     */
    public final void close() {
        // Clearing the field means a second close does nothing.
        if (connection != null)
            connection.disconnect();
        connection = null;
    }
}
