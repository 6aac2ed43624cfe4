/*
 * One Runnable type does three jobs, chosen by classId. Job 0 changes views, so it needs the UI
 * thread: it makes the window background transparent and shows an empty FrameLayout. Job 1 starts
 * a new thread that runs job 2. Job 2 turns CRC checking on, builds the download list, and moves
 * the installer to the question, success or error state.
 */
package com.quarinix.oac.installer;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;

public final class GameInstallerRunnable implements Runnable {
    public final int classId;
    public final GameInstaller installer;

    public GameInstallerRunnable(int classId, GameInstaller installer) {
        this.classId = classId;
        this.installer = installer;
    }

    public void run() {
        GameInstaller gameInstaller;
        switch (classId) {
            case 0:
                gameInstaller = this.installer;
                gameInstaller.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                gameInstaller.setContentView(new FrameLayout(gameInstaller));
                break;
            case 1:
                gameInstaller = this.installer;
                // Moves the list building off the calling thread.
                new Thread(new GameInstallerRunnable(2, gameInstaller)).start();
                break;
            default:
                gameInstaller = this.installer;
                try {
                    gameInstaller.enableCRCCheck = true;
                    gameInstaller.buildDownloadList();
                    // Pending files lead to the download question. An empty list records the
                    // resource version and goes to the success screen.
                    if (gameInstaller.filesToDownload.size() > 0) {
                        gameInstaller.transitionToState(GameInstaller.STATE_QUESTION_DOWNLOAD);
                    } else {
                        gameInstaller.saveResourceVersion();
                        gameInstaller.transitionToState(GameInstaller.STATE_SUCCESS_DOWNLOAD);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    gameInstaller.transitionToState(GameInstaller.STATE_DOWNLOAD_ERROR);
                }
                break;
        }
    }
}
