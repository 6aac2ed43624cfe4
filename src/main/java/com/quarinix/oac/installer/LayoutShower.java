package com.quarinix.oac.installer;

/**
 * Shows one installer screen on the UI thread, wires its buttons and fills its texts.
 */
public final class LayoutShower implements Runnable {
    public final int layoutResId;
    public final GameInstaller installer;

    public LayoutShower(int layoutResId, GameInstaller installer) {
        this.layoutResId = layoutResId;
        this.installer = installer;
    }

    public void run() {
        installer.setContentView(layoutResId);
        installer.setupButtonsRecursive(installer.getWindow().getDecorView());
        GameInstaller.updateDownloadProgressViews(installer);
    }
}
