/*
 * Carries one snapshot of download progress for the UI thread. It sets the bar to pct and the text
 * to done and total megabytes with one decimal plus the ETA, for example "12.3 / 45.0 MB — 2m
 * remaining" for etaStr "2m". The callback's owner is cast to GameInstaller, so it must be one.
 */
package com.quarinix.oac.installer;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarinix.oac.R;

public final class ProgressUpdateRunnable implements Runnable {
    public final int pct;
    public final float doneMB;
    public final float totalMB;
    public final String etaStr;
    public final PatchDownloader callback;

    public ProgressUpdateRunnable(PatchDownloader callback, int pct, float doneMB, float totalMB, String etaStr) {
        this.callback = callback;
        this.pct = pct;
        this.doneMB = doneMB;
        this.totalMB = totalMB;
        this.etaStr = etaStr;
    }

    public void run() {
        ProgressBar bar = ((GameInstaller) callback.owner).findViewById(R.id.donloadProgressBar);
        if (bar != null) bar.setProgress(pct);
        TextView tv = ((GameInstaller) callback.owner).findViewById(R.id.txDownloading);
        if (tv != null)
            tv.setText(String.format("%.1f / %.1f MB  —  %s remaining", doneMB, totalMB, etaStr));
    }
}
