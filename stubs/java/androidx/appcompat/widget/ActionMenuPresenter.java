package androidx.appcompat.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Stand-in for appcompat's ActionMenuPresenter, whose fields the library keeps to itself: the menu,
 * its view, the posted open request and the overflow popup, which shows a popup window at its
 * anchor.
 */
public class ActionMenuPresenter {
    public MenuBuilder mMenu;
    public View mMenuView;
    public OverflowPopup mOverflowPopup;
    public Runnable mPostedOpenRunnable;

    public static class OverflowPopup {
        public View mAnchorView;
        public PopupWindow mPopup;

        public boolean isShowing() {
            return mPopup != null && mPopup.isShowing();
        }

        public void showPopup(int xOffset, int yOffset, boolean useOffsets, boolean showTitle) {
            mPopup = new PopupWindow(new View(mAnchorView.getContext()),
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopup.showAsDropDown(mAnchorView, xOffset, yOffset);
        }
    }
}
