/*
 * Drives automatic scrolling of a ListView while a touch stays near its edges. onTouch turns each
 * down or move position into a target velocity per axis through computeTargetVelocity and
 * constrainEdgeValue, and stores both velocities in the clamped scroller. Once shouldAnimate sees
 * room to scroll vertically, onTouch starts a ScrollAnimationRunnable. An up or cancel goes to
 * requestStop. The flags mAnimating, mNeedsReset, mNeedsCancel and mAlreadyDelayed are public
 * state kept across these calls, and the runnable is handed this helper.
 */
package androidx.core.widget;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import androidx.core.view.ViewCompat$Api16Impl;

import com.quarinix.oac.ScrollAnimationRunnable;

public final class ListViewAutoScrollHelper implements View.OnTouchListener {
    /**
     * Default wait before the first scroll, taken from the platform tap timeout, so a touch must
     * outlast a tap before scrolling starts.
     */
    public static final int DEFAULT_ACTIVATION_DELAY = ViewConfiguration.getTapTimeout();
    public boolean mAlreadyDelayed;
    public boolean mAnimating;
    public boolean mEnabled;
    public boolean mNeedsCancel;
    public boolean mNeedsReset;
    public ScrollAnimationRunnable mRunnable;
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
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Velocity limits scale with screen density and are divided by 1000: with density 2.0 the
        // maximum is (int)(3150.5)/1000 = 3.15, and the minimum below is (int)(630.5)/1000 = 0.63.
        float maxVelocity = (int) (density * 1575.0f + 0.5f) / 1000.0f;
        this.mMaximumVelocity[0] = maxVelocity;
        this.mMaximumVelocity[1] = maxVelocity;
        float minVelocity = (int) (density * 315.0f + 0.5f) / 1000.0f;
        this.mMinimumVelocity[0] = minVelocity;
        this.mMinimumVelocity[1] = minVelocity;
        // Edge type 1 makes constrainEdgeValue ramp linearly inside the edge zone and report full
        // strength beyond the view's edge while animating.
        this.mEdgeType = 1;
        this.mMaximumEdges[0] = Float.MAX_VALUE;
        this.mMaximumEdges[1] = Float.MAX_VALUE;
        // Each edge zone is 20% of the touched view's size on that axis, with no cap because
        // mMaximumEdges stays Float.MAX_VALUE.
        this.mRelativeEdges[0] = 0.2f;
        this.mRelativeEdges[1] = 0.2f;
        // Base velocity is 0.001 times the target's size, so an 800-pixel list aims at 0.8 before
        // edge strength and clamping apply.
        this.mRelativeVelocity[0] = 0.001f;
        this.mRelativeVelocity[1] = 0.001f;
        this.mActivationDelay = DEFAULT_ACTIVATION_DELAY;
        // Ramp up and ramp down each last 500 ms; requestStop reads mRampDownDuration.
        this.mScroller.mRampUpDuration = 500;
        this.mScroller.mRampDownDuration = 500;

        this.mTarget = listView;
    }

    /**
     * Clamps value into [min, max], used here for edge sizes, strengths and velocities.
     */
    public static float constrain(float value, float min, float max) {
        if (value > max) {
            return max;
        }
        return value < min ? min : value;
    }

    /**
     * axis is 0 for x and 1 for y, coordinate the touch position, srcSize the touched view's size
     * and dstSize the target's size. A positive result scrolls toward the far edge, a negative
     * one toward the near edge.
     */
    public final float computeTargetVelocity(int axis, float coordinate, float srcSize, float dstSize) {
        float value;
        // Near-edge and far-edge strengths are measured from each side, and their difference gives
        // a signed strength, positive toward the far edge. With srcSize 800 the edge is 160; a
        // touch at 40 gives near 0.75 and far 0, so edgeValue is -0.75.
        float edgeSize = constrain(this.mRelativeEdges[axis] * srcSize, 0.0f, this.mMaximumEdges[axis]);
        float nearValue = constrainEdgeValue(coordinate, edgeSize);
        float edgeValue = constrainEdgeValue(srcSize - coordinate, edgeSize) - nearValue;
        if (edgeValue < 0.0f) {
            // The accelerating curve is applied to the magnitude and the sign is put back;
            // AccelerateInterpolator's default curve is x squared, so -0.75 becomes -0.5625.
            value = -this.mEdgeInterpolator.getInterpolation(-edgeValue);
            value = constrain(value, -1.0f, 1.0f);
        } else if (!(edgeValue > 0.0f)) {
            value = 0.0f;
        } else {
            value = this.mEdgeInterpolator.getInterpolation(edgeValue);
            value = constrain(value, -1.0f, 1.0f);
        }
        if (value == 0.0f) {
            return 0.0f;
        }
        // The magnitude is clamped to the velocity range before the sign is reapplied, so any
        // nonzero strength moves at least mMinimumVelocity. Continuing the example with dstSize
        // 800 and density 2.0, 0.5625 * 0.8 = 0.45 is raised to 0.63, and the method returns
        // -0.63.
        float relativeVelocity = this.mRelativeVelocity[axis];
        float minimumVelocity = this.mMinimumVelocity[axis];
        float maximumVelocity = this.mMaximumVelocity[axis];
        float targetVelocity = relativeVelocity * dstSize;
        if (value > 0.0f) {
            return constrain(value * targetVelocity, minimumVelocity, maximumVelocity);
        }
        return -constrain(-value * targetVelocity, minimumVelocity, maximumVelocity);
    }

    /**
     * Strength is 1 at the edge and falls linearly to 0 at distance leading inward, so with
     * leading = 160 and current = 40 it is 0.75. A touch outside the view counts as 1 only while
     * already animating.
     */
    public final float constrainEdgeValue(float current, float leading) {
        if (leading == 0.0f) {
            return 0.0f;
        }
        // Types 0 and 1 share the linear ramp. Type 2 gives strength only for a negative distance,
        // growing with how far the touch lies beyond the edge: current -40 with leading 160 gives
        // 0.25.
        int edgeType = this.mEdgeType;
        if (edgeType != 0 && edgeType != 1) {
            if (edgeType == 2 && current < 0.0f) {
                return current / (-leading);
            }
        } else if (current < leading) {
            if (current >= 0.0f) {
                return 1.0f - (current / leading);
            }
            // A negative distance means the touch lies beyond this edge of the view; type 1 keeps
            // full strength there only while an animation is running.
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
        // Any other action leaves the scroller untouched.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                requestStop();
                return false;
            }
            if (actionMasked != MotionEvent.ACTION_MOVE) {
                return false;
            }
        } else {
            // A new gesture sets mNeedsCancel and clears mAlreadyDelayed, so the first scroll of
            // the gesture waits the activation delay again.
            this.mNeedsCancel = true;
            this.mAlreadyDelayed = false;
        }
        // Both axes are stored in the scroller, but only the vertical velocity decides
        // shouldAnimate.
        float velocityX = computeTargetVelocity(0, motionEvent.getX(), view.getWidth(), this.mTargetView.getWidth());
        float velocityY = computeTargetVelocity(1, motionEvent.getY(), view.getHeight(), this.mTargetView.getHeight());
        this.mScroller.mTargetVelocityX = velocityX;
        this.mScroller.mTargetVelocityY = velocityY;
        // Starts an animation only when none is running; the runnable is created once and reused
        // by later gestures.
        if (!this.mAnimating && shouldAnimate()) {
            if (this.mRunnable == null) {
                this.mRunnable = new ScrollAnimationRunnable(5, this);
            }
            this.mAnimating = true;
            this.mNeedsReset = true;
            // A restart later in the same gesture, or a zero delay, runs the runnable at once
            // instead of waiting again.
            if (this.mAlreadyDelayed || this.mActivationDelay <= 0) {
                this.mRunnable.run();
            } else {
                ViewCompat$Api16Impl.postOnAnimationDelayed(this.mTargetView, this.mRunnable, this.mActivationDelay);
            }
            this.mAlreadyDelayed = true;
        }
        // Returns false so the list still handles every touch itself.
        return false;
    }

    public final void requestStop() {
        int rampDown = 0;
        // While mNeedsReset is still set, stopping only clears mAnimating; otherwise the scroller
        // records the time and value from which to ramp down.
        if (this.mNeedsReset) {
            this.mAnimating = false;
        } else {
            AutoScrollHelper$ClampedScroller scroller = this.mScroller;
            long now = AnimationUtils.currentAnimationTimeMillis();
            // Ramp-down length is the time since the start, clamped to [0, mRampDownDuration]: 200
            // ms after the start gives 200, 700 ms gives 500, and a negative span gives 0.
            int elapsed = (int) (now - scroller.mStartTime);
            int rampDownDuration = scroller.mRampDownDuration;
            if (elapsed > rampDownDuration) {
                rampDown = rampDownDuration;
            } else if (elapsed >= 0) {
                rampDown = elapsed;
            }
            scroller.mEffectiveRampDown = rampDown;
            scroller.mStopValue = scroller.getValueAt(now);
            scroller.mStopTime = now;
        }
    }

    public final boolean shouldAnimate() {
        // Only the vertical target velocity is checked, because ListView scrolls on that axis.
        float velocityY = this.mScroller.mTargetVelocityY;
        // velocityY / |velocityY| gives the sign. For 0 it is NaN, and the int cast turns that
        // into 0.
        int direction = (int) (velocityY / Math.abs(velocityY));
        if (direction != 0) {
            ListView listView = this.mTarget;
            int count = listView.getCount();
            if (count == 0) {
                return false;
            }
            int childCount = listView.getChildCount();
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            // Scrolling down is possible while items lie past the visible children, or while the
            // last child's bottom reaches below the list's height.
            if (direction > 0) {
                if (!(firstVisiblePosition + childCount < count)) {
                    if (listView.getChildAt(childCount - 1).getBottom() <= listView.getHeight()) {
                        return false;
                    }
                }
                return true;
            } else if (!(direction < 0)) {
                return false;
            } else {
                // Scrolling up is possible while the first position is off screen, or while the
                // first child's top sits above 0.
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
