/*
 * Dialog button handler whose classId picks the action: 0 and 2 ask again for storage permissions,
 * while 1 and any other value close the installer with finish. The which argument is ignored, so
 * every button of a dialog gets the same action.
 */
package com.quarinix.oac.installer;

import android.content.DialogInterface;

public final class GameInstallerClickListener implements DialogInterface.OnClickListener {
    public final int classId;
    public final GameInstaller installer;

    public GameInstallerClickListener(int classId, GameInstaller installer) {
        this.classId = classId;
        this.installer = installer;
    }

    public void onClick(DialogInterface dialog, int which) {
        GameInstaller gameInstaller = this.installer;
        switch (classId) {
            case 0:
                gameInstaller.requestStoragePermissions();
                break;
            case 1:
                gameInstaller.finish();
                break;
            case 2:
                gameInstaller.requestStoragePermissions();
                break;
            default:
                gameInstaller.finish();
                break;
        }
    }
}
