package com.quarinix.oac.installer;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarinix.oac.R;

/**
 * Shows how far the CRC check has got on the verifying screen: the bar and "checked / total".
 */
public final class CrcProgressUpdater implements Runnable {
    public final GameInstaller installer;
    public final int percent;
    public final int checked;
    public final int total;

    public CrcProgressUpdater(GameInstaller installer, int percent, int checked, int total) {
        this.installer = installer;
        this.percent = percent;
        this.checked = checked;
        this.total = total;
    }

    public void run() {
        ProgressBar bar = installer.findViewById(R.id.donloadProgressBar);
        if (bar != null) bar.setProgress(percent);
        TextView tv = installer.findViewById(R.id.txDownloading);
        if (tv != null) tv.setText(checked + " / " + total);
    }
}
