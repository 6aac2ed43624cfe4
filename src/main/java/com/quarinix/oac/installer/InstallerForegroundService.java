/*
 * Keeps the app in the foreground while game assets download by posting an ongoing low-priority
 * notification. For the STOP action, onStartCommand stops the service. Otherwise it creates the
 * notification channel if needed on Android O and later, builds the notification and calls
 * startForeground.
 */
package com.quarinix.oac.installer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarinix.oac.R;

public class InstallerForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system passes when it restarts a sticky service, is treated as
        // START, so the notification comes back after a restart.
        if (ACTION_STOP.equals(intent != null ? intent.getAction() : ACTION_START)) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creates the channel only if it is absent, so repeated start commands reuse it;
            // notification channels exist only from Android O on.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Downloads",
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        String title = getString(R.string.app_name);
        builder.setContentTitle(title);
        builder.setContentText("Downloading game assets");
        // Progress of 0 with a max of 0 and indeterminate off shows no progress bar, only the
        // text.
        builder.setProgress(0, 0, false);
        builder.setSmallIcon(R.drawable.icon);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        Notification notification = builder.build();
        // From Android Q the foreground type is passed as data sync. Both paths use notification
        // ID 1031, so later starts replace the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1031, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1031, notification);
        }

        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    private static final String CHANNEL_ID = "oac_installer_downloads";
    private static final String ACTION_START = "com.quarinix.oac.installer.action.START";
    private static final String ACTION_STOP = "com.quarinix.oac.installer.action.STOP";
}
