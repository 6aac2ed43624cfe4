/*
 * Static helpers report device, build and telephony facts as strings, and fall back to fixed
 * defaults when data is missing. The telephony getters read the TelephonyManager stored by
 * setTelephonyManager, so they return their fallbacks until that setter runs. The device-ID
 * lookups need the activity context from Game and return marker strings without it. getUserAgent
 * builds the header that HTTP sends with each request, and init passes setup on to native code.
 */
package com.quarinix.oac.GLUtils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.quarinix.oac.Game;

import java.net.URLEncoder;

public class Device {
    public static TelephonyManager telephonyManager;
    public static final Carrier carrier = new Carrier();

    /**
     * Percent-encodes input as UTF-8 for a query string, so "a b&c" becomes "a+b%26c"; null gives
     * an empty string, and an encoding failure returns the input unchanged.
     */
    public static String ValidateStringforURL(String input) {
        if (input == null) {
            return "";
        }
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (Exception e) {
            return input;
        }
    }

    public static Carrier getCarrier() {
        return carrier;
    }

    public static String getDemoCode() {
        return "MMHP";
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    /**
     * Reads the Settings.Secure Android ID; a null setting gives "unknown_device", and a missing
     * activity context gives "no_context".
     */
    public static String getDeviceId() {
        Context activity = Game.getActivityContext();
        if (activity != null) {
            String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "unknown_device";
        }
        return "no_context";
    }

    /**
     * Same lookup and fallbacks as getDeviceId, returned as the string's bytes in the platform
     * default charset.
     */
    public static byte[] getDeviceIdBytes() {
        Context activity = Game.getActivityContext();
        if (activity != null) {
            String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null)
                id = "unknown_device";
            return id.getBytes();
        }
        return "no_context".getBytes();
    }

    public static String getIsRoaming() {
        return (telephonyManager != null && telephonyManager.isNetworkRoaming()) ? "1" : "0";
    }

    /**
     * When there is no manager or no number, this returns "00" rather than the empty string the
     * other getters use.
     */
    public static String getLineNumber() {
        String str = telephonyManager != null ? telephonyManager.getLine1Number() : null;
        return str != null ? str : "00";
    }

    public static String getNetworkCountryIso() {
        String str = telephonyManager != null ? telephonyManager.getNetworkCountryIso() : null;
        return str != null ? str : "";
    }

    public static String getNetworkOperator() {
        String str = telephonyManager != null ? telephonyManager.getNetworkOperator() : null;
        return str != null ? str : "";
    }

    public static String getNetworkOperatorName() {
        String str = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
        return str != null ? str : "";
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static String getSimCountryIso() {
        String str = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
        return str != null ? str : "";
    }

    public static String getSimOperator() {
        String str = telephonyManager != null ? telephonyManager.getSimOperator() : null;
        return str != null ? str : "";
    }

    public static String getSimOperatorName() {
        String str = telephonyManager != null ? telephonyManager.getSimOperatorName() : null;
        return str != null ? str : "";
    }

    public static String getUserAgent() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
    }

    public static void init() {
        nativeInit();
    }

    private static native void nativeInit();

    /**
     * The telephony getters give real values only after this call; passing null sends them back to
     * their fallbacks.
     */
    public static void setTelephonyManager(TelephonyManager tm) {
        telephonyManager = tm;
    }
}
