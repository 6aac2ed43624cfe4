/*
 * Forwards the given activity, as a Context, to native billing setup.
 */
package com.quarinix.oac.iab;

import android.app.Activity;
import android.content.Context;

public class InAppBilling {

    public static void init(Activity activity) {
        nativeInit(activity);
    }

    private static native void nativeInit(Context context);
}
