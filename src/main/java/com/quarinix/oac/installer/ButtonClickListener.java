package com.quarinix.oac.installer;

import android.view.View;

/**
 * Hands the id of every clicked installer button to the installer.
 */
public final class ButtonClickListener implements View.OnClickListener {
    public GameInstaller installer;

    public void onClick(View view) {
        installer.handleButtonClick(view.getId());
    }
}
