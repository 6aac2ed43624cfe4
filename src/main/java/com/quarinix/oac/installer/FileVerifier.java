package com.quarinix.oac.installer;

import android.widget.ProgressBar;

import com.quarinix.oac.R;

/**
 * Sets the verifying screen's progress to its start before the CRC check runs.
 */
public final class FileVerifier implements Runnable {
    public final GameInstaller installer;

    public FileVerifier(GameInstaller installer) {
        this.installer = installer;
    }

    public void run() {
        ProgressBar bar = installer.findViewById(R.id.donloadProgressBar);
        if (bar != null) {
            bar.setMax(100);
            bar.setProgress(0);
        }
    }
}
