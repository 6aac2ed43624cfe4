/*
 * Sends one fire-and-forget GET that reports locale, device, OS release, device id and event
 * details as query parameters. It is meant to run off the caller's thread, and its fields are
 * fixed at construction.
 */
package com.quarinix.oac.installer.utils;

import android.os.Build;

import com.quarinix.oac.GLUtils.Device;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public final class TrackerTask implements Runnable {
    public final int wifiMode;
    public final int eventType;
    public final boolean using3G;
    public final boolean hasWifi;

    public TrackerTask(int wifiMode, int eventType, boolean using3G, boolean hasWifi) {
        this.wifiMode = wifiMode;
        this.eventType = eventType;
        this.using3G = using3G;
        this.hasWifi = hasWifi;
    }

    @Override
    public final void run() {
        try {
            String value = "game=" +
                    Device.getDemoCode()+"&" +
                    "country=" + Locale.getDefault().getCountry() + "&" +
                    "lg=" + Locale.getDefault().getLanguage() + "&" +
                    "device=" + Build.MANUFACTURER + '_' + Build.MODEL + "&" +
                    "f=" + Build.VERSION.RELEASE + "&" +
                    "udid=" + Device.getDeviceId() + "&" +
                    "g_ver=" + 103 + InstallerUtils.trackerQuery(wifiMode, eventType, using3G, hasWifi);

            String urlString = "http://ads.example/redir/hdloading.php?" + value;

            URL url = new URL(urlString);

            URLConnection connection = url.openConnection();

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            // Opening the response stream is what sends the request; the body is never read.
            InputStream inputStream = connection.getInputStream();
            inputStream.close();
        } catch (Exception ignored) {
        }
    }
}
