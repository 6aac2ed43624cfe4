package com.quarinix.oac;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.core.widget.AutoScrollHelper$ClampedScroller;
import androidx.core.widget.ListViewAutoScrollHelper;

/**
 * A Runnable whose job is picked by its id: 5 is one animation step of a list's auto-scroll.
 */
public final class ScrollAnimationRunnable implements Runnable {
    public final int classId;
    public final Object owner;

    public ScrollAnimationRunnable(int classId, Object owner) {
        this.classId = classId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.classId == 5) {
            scrollStep((ListViewAutoScrollHelper) this.owner);
        }
    }

    /**
     * Starts the scroller on the first step, stops once it has ramped down or the list can't move
     * further, cancels the list's own touch handling once, then scrolls by this step's delta and
     * runs again on the next animation frame.
     */
    private void scrollStep(ListViewAutoScrollHelper helper) {
        if (!helper.mAnimating) {
            return;
        }
        AutoScrollHelper$ClampedScroller scroller = helper.mScroller;
        if (helper.mNeedsReset) {
            helper.mNeedsReset = false;
            scroller.start();
        }
        if (scroller.isFinished() || !helper.shouldAnimate()) {
            helper.mAnimating = false;
            return;
        }
        if (helper.mNeedsCancel) {
            helper.mNeedsCancel = false;
            long now = SystemClock.uptimeMillis();
            MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            helper.mTarget.onTouchEvent(cancel);
            cancel.recycle();
        }
        scroller.computeScrollDelta();
        helper.mTarget.scrollListBy(scroller.getDeltaY());
        helper.mTargetView.postOnAnimation(this);
    }
}
