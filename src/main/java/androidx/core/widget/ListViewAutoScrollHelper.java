package androidx.core.widget;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.core.view.ViewCompat$Api16Impl;

import com.quarinix.oac.Game$2;

/**
 * Touch listener that auto-scrolls a ListView while a touch stays near its top or bottom edge.
 * onTouch always returns false, so the list still receives every event.
 */
public final class ListViewAutoScrollHelper implements View.OnTouchListener {
    public static final int DEFAULT_ACTIVATION_DELAY = ViewConfiguration.getTapTimeout();
    public boolean mAlreadyDelayed;
    public boolean mAnimating;
    public boolean mEnabled;
    public boolean mNeedsCancel;
    public boolean mNeedsReset;
    public Game$2 mRunnable;
    public final AutoScrollHelper$ClampedScroller mScroller;
    public final int mActivationDelay;
    public final float[] mRelativeEdges;
    public final float[] mMaximumEdges;
    public final float[] mRelativeVelocity;
    public final float[] mMinimumVelocity;
    public final float[] mMaximumVelocity;
    public final AccelerateInterpolator mEdgeInterpolator;
    public final View mTargetView;
    public final int mEdgeType;
    public final ListView mTarget;

    public ListViewAutoScrollHelper(ListView listView) {
        AutoScrollHelper$ClampedScroller scroller = new AutoScrollHelper$ClampedScroller();
        // A start time of Long.MIN_VALUE and a stop time of -1 mark the scroller as never started
        // and never stopped.
        scroller.mStartTime = Long.MIN_VALUE;
        scroller.mStopTime = -1L;
        scroller.mDeltaTime = 0L;
        this.mScroller = scroller;
        this.mEdgeInterpolator = new AccelerateInterpolator();
        this.mRelativeEdges = new float[]{0.0f, 0.0f};
        this.mMaximumEdges = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
        this.mRelativeVelocity = new float[]{0.0f, 0.0f};
        this.mMinimumVelocity = new float[]{0.0f, 0.0f};
        this.mMaximumVelocity = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
        this.mTargetView = listView;
        float dm = Resources.getSystem().getDisplayMetrics().density;
        // Velocities are in pixels per millisecond, rounded to whole pixels per second first. At
        // density 2.0 this is (int)(3150.5) / 1000 = 3.15 px/ms.
        float f2 = (int) (dm * 1575.0f + 0.5f) / 1000.0f;
        this.mMaximumVelocity[0] = f2;
        this.mMaximumVelocity[1] = f2;
        // At density 2.0 the minimum is (int)(630.5) / 1000 = 0.63 px/ms.
        float f3 = (int) (dm * 315.0f + 0.5f) / 1000.0f;
        this.mMinimumVelocity[0] = f3;
        this.mMinimumVelocity[1] = f3;
        this.mEdgeType = 1;
        this.mMaximumEdges[0] = Float.MAX_VALUE;
        this.mMaximumEdges[1] = Float.MAX_VALUE;
        float[] fArr = this.mRelativeEdges;
        // Each edge zone is 20% of the view's size on that axis, and mMaximumEdges leaves it
        // uncapped.
        fArr[0] = 0.2f;
        fArr[1] = 0.2f;
        float[] fArr2 = this.mRelativeVelocity;
        // Speed scales with the target's size. On a 1000 px tall list this gives 1 px/ms at full
        // edge strength, before the min/max clamp.
        fArr2[0] = 0.001f;
        fArr2[1] = 0.001f;
        this.mActivationDelay = DEFAULT_ACTIVATION_DELAY;
        AutoScrollHelper$ClampedScroller autoScrollHelper$ClampedScroller = this.mScroller;
        autoScrollHelper$ClampedScroller.mRampUpDuration = 500;
        autoScrollHelper$ClampedScroller.mRampDownDuration = 500;

        this.mTarget = listView;
    }

    public static float constrain(float f, float f2, float f3) {
        if (f > f3) {
            return f3;
        }
        return f < f2 ? f2 : f;
    }

    /**
     * i is the axis (0 for x, 1 for y), f the touch position, f2 the touched view's size and f3
     * the target's size. A positive result scrolls toward the far edge, a negative one toward the
     * near edge.
     */
    public final float computeTargetVelocity(int i, float f, float f2, float f3) {
        float constrainEdgeValue;
        float constrain = constrain(this.mRelativeEdges[i] * f2, 0.0f, this.mMaximumEdges[i]);
        float constrainEdgeValue2 = constrainEdgeValue(f, constrain);
        // Near-edge strength is subtracted from far-edge strength, so a touch inside both zones of
        // a small view partly cancels out.
        float constrainEdgeValue3 = constrainEdgeValue(f2 - f, constrain) - constrainEdgeValue2;
        AccelerateInterpolator accelerateInterpolator = this.mEdgeInterpolator;
        if (constrainEdgeValue3 < 0.0f) {
            constrainEdgeValue = -accelerateInterpolator.getInterpolation(-constrainEdgeValue3);
            constrainEdgeValue = constrain(constrainEdgeValue, -1.0f, 1.0f);
        } else if (!(constrainEdgeValue3 > 0.0f)) {
            constrainEdgeValue = 0.0f;
        } else {
            constrainEdgeValue = accelerateInterpolator.getInterpolation(constrainEdgeValue3);
            constrainEdgeValue = constrain(constrainEdgeValue, -1.0f, 1.0f);
        }
        // Outside both zones the result stays 0 instead of being raised to the minimum velocity.
        if (constrainEdgeValue == 0.0f) {
            return 0.0f;
        }
        float f4 = this.mRelativeVelocity[i];
        float f5 = this.mMinimumVelocity[i];
        float f6 = this.mMaximumVelocity[i];
        float f7 = f4 * f3;
        if (constrainEdgeValue > 0.0f) {
            return constrain(constrainEdgeValue * f7, f5, f6);
        }
        // The magnitude is clamped to [min, max] and then the sign is restored.
        return -constrain(-constrainEdgeValue * f7, f5, f6);
    }

    /**
     * Strength is 1 at the edge and falls linearly to 0 at distance f2 inward, so with f2 = 160
     * and f = 40 it is 0.75. A touch outside the view counts as 1 only while already animating.
     */
    public final float constrainEdgeValue(float f, float f2) {
        if (f2 == 0.0f) {
            return 0.0f;
        }
        int i = this.mEdgeType;
        if (i != 0 && i != 1) {
            if (i == 2 && f < 0.0f) {
                return f / (-f2);
            }
        } else if (f < f2) {
            if (f >= 0.0f) {
                return 1.0f - (f / f2);
            }
            if (this.mAnimating && this.mEdgeType == 1) {
                return 1.0f;
            }
        }
        return 0.0f;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        if (!this.mEnabled) {
            return false;
        }
        int actionMasked = motionEvent.getActionMasked();
        // Masked actions are 0 down, 1 up, 2 move and 3 cancel. Any other action leaves the
        // scroller untouched.
        if (actionMasked != 0) {
            if (actionMasked == 1 || actionMasked == 3) {
                requestStop();
                return false;
            }
            if (actionMasked != 2) {
                return false;
            }
        } else {
            // Each new gesture waits for the activation delay again.
            this.mNeedsCancel = true;
            this.mAlreadyDelayed = false;
        }
        // Edge zones come from the touched view's size, and the velocity scale comes from the
        // target's size.
        float computeTargetVelocity = computeTargetVelocity(0, motionEvent.getX(), view.getWidth(), this.mTargetView.getWidth());
        float computeTargetVelocity2 = computeTargetVelocity(1, motionEvent.getY(), view.getHeight(), this.mTargetView.getHeight());
        AutoScrollHelper$ClampedScroller autoScrollHelper$ClampedScroller = this.mScroller;
        autoScrollHelper$ClampedScroller.mTargetVelocityX = computeTargetVelocity;
        autoScrollHelper$ClampedScroller.mTargetVelocityY = computeTargetVelocity2;
        // Animation starts once per run. Later moves only update the target velocities.
        if (!this.mAnimating && shouldAnimate()) {
            if (this.mRunnable == null) {
                this.mRunnable = new Game$2(5, this);
            }
            this.mAnimating = true;
            this.mNeedsReset = true;
            // Restarts within the same gesture run at once, without waiting for the tap timeout
            // again.
            if (this.mAlreadyDelayed || this.mActivationDelay <= 0) {
                this.mRunnable.run();
            } else {
                ViewCompat$Api16Impl.postOnAnimationDelayed(this.mTargetView, this.mRunnable, this.mActivationDelay);
            }
            this.mAlreadyDelayed = true;
        }
        return false;
    }

    /**
     * While mNeedsReset is set, clearing mAnimating is enough. Otherwise the scroller ramps down
     * from its current value.
     */
    public final void requestStop() {
        int i = 0;
        if (this.mNeedsReset) {
            this.mAnimating = false;
        } else {
            AutoScrollHelper$ClampedScroller autoScrollHelper$ClampedScroller = this.mScroller;
            autoScrollHelper$ClampedScroller.getClass();
            long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
            // Ramp-down lasts as long as scrolling has run, capped at mRampDownDuration. After 200
            // ms of scrolling it gives a 200 ms ramp-down, and a negative elapsed time gives 0.
            int i2 = (int) (currentAnimationTimeMillis - autoScrollHelper$ClampedScroller.mStartTime);
            int i3 = autoScrollHelper$ClampedScroller.mRampDownDuration;
            if (i2 > i3) {
                i = i3;
            } else if (i2 >= 0) {
                i = i2;
            }
            autoScrollHelper$ClampedScroller.mEffectiveRampDown = i;
            autoScrollHelper$ClampedScroller.mStopValue = autoScrollHelper$ClampedScroller.getValueAt(currentAnimationTimeMillis);
            autoScrollHelper$ClampedScroller.mStopTime = currentAnimationTimeMillis;
        }
    }

    /**
     * Only the vertical velocity decides. A horizontal velocity alone never starts animation.
     */
    public final boolean shouldAnimate() {
        AutoScrollHelper$ClampedScroller autoScrollHelper$ClampedScroller = this.mScroller;
        float f = autoScrollHelper$ClampedScroller.mTargetVelocityY;
        // f / |f| gives the sign. For 0 it is NaN, and the int cast turns that into 0.
        int i = (int) (f / Math.abs(f));
        if (i != 0) {
            ListView listView = this.mTarget;
            int count = listView.getCount();
            if (count == 0) {
                return false;
            }
            int childCount = listView.getChildCount();
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            if (i > 0) {
                // Scrolling down is possible while items remain below the visible ones or the last
                // child extends past the bottom.
                if (!(firstVisiblePosition + childCount < count)) {
                    if (listView.getChildAt(childCount - 1).getBottom() <= listView.getHeight()) {
                        return false;
                    }
                }
                return true;
            } else if (!(i < 0)) {
                return false;
            } else {
                // Scrolling up is possible while the first item is off screen or the first child's
                // top is above 0.
                if (firstVisiblePosition > 0) {
                    return true;
                }
                if (listView.getChildAt(0).getTop() >= 0) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

}
