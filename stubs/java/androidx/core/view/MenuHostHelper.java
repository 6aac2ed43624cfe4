package androidx.core.view;

/**
 * Stand-in for androidx.core's MenuHostHelper, whose field the library keeps to itself: only the
 * slot that the font runnable reads its callback from.
 */
public class MenuHostHelper {
    public Object mMenuProviders;
}
