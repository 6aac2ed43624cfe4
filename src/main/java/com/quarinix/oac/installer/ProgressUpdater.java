/*
 * Updates the installer's progress bar and size text from the count of uncompressed kilobytes
 * written. Progress is measured against the uncompressed total, and the size shown maps that
 * fraction onto the compressed total.
 */
package com.quarinix.oac.installer;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarinix.oac.R;

public final class ProgressUpdater implements Runnable {
    public final int progressKB;
    public final int totalUncompressedMB;
    public final int totalCompressedMB;
    public final GameInstaller installer;

    public ProgressUpdater(GameInstaller installer, int progressKB, int totalUncompressedMB, int totalCompressedMB) {
        this.installer = installer;
        this.progressKB = progressKB;
        this.totalUncompressedMB = totalUncompressedMB;
        this.totalCompressedMB = totalCompressedMB;
    }

    @Override
    public void run() {
        GameInstaller gi = installer;
        // A zero total would divide by zero below, so the update is skipped.
        if (gi == null || totalUncompressedMB <= 0) return;
        try {
            ProgressBar bar = gi.findViewById(R.id.donloadProgressBar);
            if (bar != null) {
                // Integer percent: 51200 KB of a 100 MB total gives 5120000 / 102400 = 50.
                int pct = (progressKB * 100) / (totalUncompressedMB * 1024);
                bar.setMax(100);
                bar.setProgress(pct);
            }
            TextView tv = gi.findViewById(R.id.txDownloading);
            if (tv != null && totalCompressedMB > 0) {
                // Same fraction in floats times the compressed size, so 50% of a 40 MB download
                // shows 20, capped at the total.
                float compressedMB = ((float) progressKB / (totalUncompressedMB * 1024)) * totalCompressedMB;
                if (compressedMB > totalCompressedMB) compressedMB = totalCompressedMB;
                String msg = gi.getString(R.string.DOWNLOADING);
                msg = msg.replace("{SIZE}", gi.decimalFormat.format(compressedMB));
                msg = msg.replace("{TOTAL_SIZE}", gi.decimalFormat.format((float) totalCompressedMB));
                tv.setText(msg);
            }
        } catch (Exception e) {
        }
    }
}
