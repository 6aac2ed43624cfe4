package androidx.core.view;

import android.view.View;

/**
 * Stand-in for androidx.core's ViewCompat.Api16Impl, which the library keeps to itself: posting
 * on a later animation frame.
 */
public final class ViewCompat$Api16Impl {
    public static void postOnAnimationDelayed(View view, Runnable action, long delayMillis) {
        view.postOnAnimationDelayed(action, delayMillis);
    }
}
