/*
 * Reads raw resources and asset files into byte arrays through the static Resources and
 * AssetManager handles. init fills those handles from GameRenderer.sContext after trying the
 * native setup, and destroy clears them. Every loader returns null while its handle is unset or
 * when reading fails. The static block loads the game native library when the class loads, and
 * failures of both the library and nativeInit are swallowed.
 */
package com.quarinix.oac;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GLResLoader {
    public static Resources sResources;
    public static AssetManager sAssetManager;

    public static void destroy() {
        sResources = null;
        sAssetManager = null;
    }

    /**
     * Sizes the buffer from available() and fills it with a single read; any exception, such as an
     * unknown resource id, yields null.
     */
    public static byte[] getResourceFull(int resId) {
        if (sResources == null) {
            return null;
        }
        try {
            InputStream stream = sResources.openRawResource(resId);
            int available = stream.available();
            byte[] data = new byte[available];
            stream.read(data, 0, available);
            stream.close();
            return data;
        } catch (Exception unused) {
            return null;
        }
    }

    private static native void nativeInit();

    public static void init() {
        Context context = GameRenderer.sContext;
        try {
            nativeInit();
        } catch (UnsatisfiedLinkError unused) {
            // A missing native init is ignored.
        }
        // With no context set yet, the handles keep their previous values.
        if (context != null) {
            sResources = context.getResources();
            sAssetManager = context.getAssets();
        }
    }

    /**
     * Reads the whole asset in 8 KB chunks. sAssetManager must be set, so the callers in this
     * class check it first.
     */
    public static byte[] loadFromAssets(String fileName) throws IOException {
        InputStream inputStream = sAssetManager.open(fileName);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        int n;
        while ((n = inputStream.read(buffer)) != -1)
            byteArrayOutputStream.write(buffer, 0, n);
        inputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Reduces a path to a lowercase base name before the lookup, so ".//Data/Tex/Hero.PNG "
     * becomes "hero". The ".//" prefix is stripped before trimming, and a name that starts with a
     * dot is kept whole.
     */
    public static byte[] getResourceFull(String name) {
        if (name.startsWith(".//"))
            name = name.substring(3);
        try {
            name = name.trim();
            int i = name.lastIndexOf('/');
            if (i >= 0)
                name = name.substring(i + 1);
            name = name.toLowerCase();
            i = name.indexOf('.');
            if (i > 0) {
                name = name.substring(0, i);
            }
            if(sAssetManager != null)
                return loadFromAssets(name);
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Unlike the String overload of getResourceFull, this opens the path exactly as given.
     */
    public static byte[] loadAssetByPath(final String path) {
        if (sAssetManager == null)
            return null;
        try {
            return loadFromAssets(path);
        } catch (IOException e) {
            return null;
        }
    }
    static {
        try {
            System.loadLibrary("game");
        } catch (UnsatisfiedLinkError e) {
            // Keep going without the native library.
        }
    }
}
