package com.quarinix.oac.installer;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarinix.oac.R;

/**
 * Applies values computed by the caller to the progress views; no arithmetic here.
 */
public final class ProgressUpdateRunnable implements Runnable {
    public final int pct;
    public final float doneMB;
    public final float totalMB;
    public final String etaStr;
    public final GameInstaller$3 callback;

    public ProgressUpdateRunnable(GameInstaller$3 o, int pct, float doneMB, float totalMB, String etaStr){callback = o;this.pct = pct;this.doneMB = doneMB;this.totalMB = totalMB;this.etaStr = etaStr;}

    /**
     * Missing views are skipped. Example text: "12.5 / 80.0 MB  —  3 min remaining". The default
     * locale may use a comma separator.
     */
    public void run() {
        GameInstaller$3 cb = callback;
        ProgressBar bar = ((GameInstaller) cb.val$self).findViewById(R.id.donloadProgressBar);
        if (bar != null) bar.setProgress(pct);
        TextView tv = ((GameInstaller) cb.val$self).findViewById(R.id.txDownloading);
        if (tv != null)
            tv.setText(String.format("%.1f / %.1f MB  —  %s remaining", Float.valueOf(doneMB), Float.valueOf(totalMB), etaStr));
    }
}
