/*
 * Runs PatchDownloader with ids 1, 2 and 3 against small objects under Robolectric and checks what
 * each run leaves behind. For id 1 that is the overflow popup and the presenter's fields, for id 2
 * a Typeface set on a TextView, and for id 3 an object passed to a callback. The id is the third
 * constructor argument, and the first two are the objects the run works on.
 */
package com.quarinix.oac;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.*;
import android.widget.*;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.AppCompatTextHelper$1;
import androidx.core.provider.FontRequestWorker$2;
import androidx.core.view.MenuHostHelper;

import com.quarinix.oac.installer.PatchDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuFontRunnablesTest {
    /** PatchDownloader id 1: tells the menu, opens the overflow popup at its anchor once the menu view is attached, clears the request. */
    @Test
    public void openOverflowShowsPopupOnlyWhileAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        // Counts calls to the menu's mode-change callback: the test expects one per run, three in
        // all.
        int[] told = new int[1];
        ActionMenuPresenter presenter = new ActionMenuPresenter();
        presenter.mMenu = new MenuBuilder();
        presenter.mMenu.mCallback = menu -> told[0]++;
        // This menu view is not attached to a window, so the first run must leave the popup hidden
        // while still clearing both presenter fields.
        presenter.mMenuView = new View(activity);
        ActionMenuPresenter.OverflowPopup popup = new ActionMenuPresenter.OverflowPopup();
        popup.mAnchorView = anchor;
        PatchDownloader open = new PatchDownloader(presenter, popup, 1);
        presenter.mPostedOpenRunnable = open;
        open.run();
        assertFalse(popup.isShowing());
        assertNull(presenter.mOverflowPopup);
        assertNull(presenter.mPostedOpenRunnable);

        // With the attached anchor as the menu view, the second run shows the popup and records it
        // in mOverflowPopup.
        presenter.mMenuView = anchor;
        presenter.mPostedOpenRunnable = open;
        open.run();
        assertTrue(popup.isShowing());
        assertSame(popup, presenter.mOverflowPopup);
        assertNull(presenter.mPostedOpenRunnable);
        View root = popup.mPopup.getContentView().getRootView();
        // The popup window's token must equal the anchor's window token, which shows the popup was
        // placed against the anchor.
        assertSame(anchor.getWindowToken(), ((WindowManager.LayoutParams) root.getLayoutParams()).token);
        PopupWindow shown = popup.mPopup;
        // With mOverflowPopup cleared but the popup still showing, a third run sets the field
        // again and keeps the same PopupWindow instead of building a new one.
        presenter.mOverflowPopup = null;
        open.run();
        assertSame(shown, popup.mPopup);
        assertSame(popup, presenter.mOverflowPopup);
        assertEquals(3, told[0]);
    }

    /** PatchDownloader id 2: the retrieved Typeface goes onto the text helper's text view. */
    @Test
    public void fontResultReachesTextView() {
        TextView text = new TextView(Robolectric.buildActivity(Activity.class).get());
        MenuHostHelper host = new MenuHostHelper();
        // The font callback goes into mMenuProviders, the slot that a run with id 2 reads it from.
        host.mMenuProviders = new AppCompatTextHelper$1(text);
        new PatchDownloader(Typeface.MONOSPACE, host, 2).run();
        assertSame(Typeface.MONOSPACE, text.getTypeface());
        // This host holds no callback, and the run must finish without throwing.
        new PatchDownloader(Typeface.SERIF, new MenuHostHelper(), 2).run();
    }

    /** PatchDownloader id 3: hands its object to the font request callback. */
    @Test
    public void fontRequestResultIsHandedOn() {
        Object result = new Object();
        Object[] got = new Object[1];
        // The consumer records whatever the callback hands on.
        new PatchDownloader(result, new FontRequestWorker$2(r -> got[0] = r), 3).run();
        assertSame(result, got[0]);
    }
}
