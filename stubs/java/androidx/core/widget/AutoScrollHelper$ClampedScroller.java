package androidx.core.widget;

import android.view.animation.AnimationUtils;

/**
 * Stand-in for androidx.core's AutoScrollHelper.ClampedScroller, which the library keeps to
 * itself. Its value ramps linearly from 0 to 1 over mRampUpDuration after start(), and from
 * mStopValue back to 0 over mEffectiveRampDown after the stop; each step scrolls by that value
 * times the target velocity times the time since the last step.
 */
public final class AutoScrollHelper$ClampedScroller {
    public int mRampUpDuration;
    public int mRampDownDuration;
    public float mTargetVelocityX;
    public float mTargetVelocityY;
    public long mStartTime;
    public long mDeltaTime;
    public long mStopTime;
    public float mStopValue;
    public int mEffectiveRampDown;
    public int mDeltaY;

    public void start() {
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mStopTime = -1L;
        mDeltaTime = mStartTime;
        mDeltaY = 0;
    }

    public boolean isFinished() {
        return mStopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > mStopTime + mEffectiveRampDown;
    }

    public float getValueAt(long now) {
        if (now < mStartTime) {
            return 0.0f;
        }
        if (mStopTime < 0 || now < mStopTime) {
            return mRampUpDuration <= 0 ? 1.0f : Math.min(1.0f, (now - mStartTime) / (float) mRampUpDuration);
        }
        if (mEffectiveRampDown <= 0) {
            return 0.0f;
        }
        return mStopValue * Math.max(0.0f, 1.0f - (now - mStopTime) / (float) mEffectiveRampDown);
    }

    public void computeScrollDelta() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        mDeltaY = (int) ((now - mDeltaTime) * getValueAt(now) * mTargetVelocityY);
        mDeltaTime = now;
    }

    public int getDeltaY() {
        return mDeltaY;
    }
}
