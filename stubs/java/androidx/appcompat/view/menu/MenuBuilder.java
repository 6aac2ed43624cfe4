package androidx.appcompat.view.menu;

/**
 * Stand-in for appcompat's MenuBuilder, whose callback field the library keeps to itself: only the
 * callback that the overflow runnable tells of a menu mode change.
 */
public class MenuBuilder {
    public Callback mCallback;

    public interface Callback {
        void onMenuModeChange(MenuBuilder menu);
    }
}
