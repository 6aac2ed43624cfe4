/*
 * Listens for airplane-mode broadcasts. When the system setting reads on and the linked installer
 * is downloading files, it stops that download through closeDownload. The receiver does nothing
 * until its installer field is set.
 */
package com.quarinix.oac.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public final class AirplaneModeReceiver extends BroadcastReceiver {
    public GameInstaller installer;

    public void onReceive(Context context, Intent intent) {
        boolean airplaneModeOn = true;
        // A missing setting reads as 0, which counts as off.
        if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
            airplaneModeOn = false;
        }
        GameInstaller gameInstaller = this.installer;
        if (gameInstaller != null) {
            // Airplane mode switched on while downloading: close the download
            if (airplaneModeOn) {
                if (gameInstaller.currentState == GameInstaller.STATE_DOWNLOADING_FILES) {
                    gameInstaller.closeDownload();
                }
            }
        }
    }
}
