/*
 * Drives a ListView of 30 rows, 400 px tall, through ListViewAutoScrollHelper set as its touch
 * listener, under Robolectric with the choreographer paused. The tests move the main looper
 * forward in 16 ms frames and measure scrolling from the first visible row. setUp must run first:
 * it enables the helper and lays out one frame, which scrolled() needs because it reads child 0.
 * Each test checks the scroll distance and the helper's mAnimating flag after a given number of
 * frames.
 */
package com.quarinix.oac;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.core.widget.ListViewAutoScrollHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ListAutoScrollTest {
    private ListView list;
    private ListViewAutoScrollHelper helper;

    @Before
    public void setUp() {
        // While paused, the choreographer runs animation callbacks only when frames() moves the
        // looper clock, so the scroll steps follow the frame counts exactly.
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, java.util.Collections.nCopies(30, "item")));
        // The fixed 400 px height puts the bottom edge at y 400, so the tests' touches at y 395
        // and y 5 sit at the edges and y 200 sits in the middle.
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        helper = new ListViewAutoScrollHelper(list);
        helper.mEnabled = true;
        list.setOnTouchListener(helper);
        // One frame lays the list out, so getChildAt(0) in scrolled() has a row to read.
        frames(1);
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each call moves the main looper's clock by 16 ms and runs what became due, including
            // posted animation callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, 50, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    private int scrolled() {
        View first = list.getChildAt(0);
        // Gives the offset in pixels by taking every row to be as tall as the first visible one:
        // with row 3 first, rows 60 px high and its top at -10, this is 3*60+10 = 190.
        return list.getFirstVisiblePosition() * first.getHeight() - first.getTop();
    }

    /** ListViewAutoScrollHelper with ScrollAnimationRunnable: a touch held near the bottom scrolls down, near the top up; lifting it ramps to a stop. */
    @Test
    public void heldTouchNearEdgeScrollsListAndLiftStopsIt() {
        // DOWN then MOVE at y 395 hold a touch in the bottom edge zone.
        touch(ACTION_DOWN, 395);
        touch(ACTION_MOVE, 395);
        frames(5);
        // The test expects no movement within the first 5 frames (80 ms).
        assertEquals(0, scrolled());
        frames(60);
        int down = scrolled();
        assertTrue(down > 150);
        touch(ACTION_UP, 395);
        frames(40);
        assertFalse(helper.mAnimating);
        int stopped = scrolled();
        // Lifting the touch does not stop the list at once: the speed ramps down, so the list
        // moves further during the 40 frames and then stays put.
        assertTrue(stopped > down);
        frames(20);
        assertEquals(stopped, scrolled());

        // A touch at y 5, in the top zone, must scroll back up by more than 150 px within 60
        // frames.
        touch(ACTION_DOWN, 5);
        frames(60);
        assertTrue(scrolled() < stopped - 150);
    }

    /** Auto-scroll starts only near an edge the list can move toward, not for a tap lifted early; it ends at the list's end. */
    @Test
    public void autoScrollOnlyWhereTheListCanMove() {
        // A DOWN in the middle starts nothing, and a DOWN at the top while the list is at 0 has no
        // room to move up, so mAnimating stays false.
        touch(ACTION_DOWN, 200);
        touch(ACTION_DOWN, 5);
        assertFalse(helper.mAnimating);
        // A bottom touch lifted after 3 frames (48 ms) ends before any scroll: the flag is false
        // right after UP, and the list is still at 0 twenty frames later.
        touch(ACTION_DOWN, 395);
        frames(3);
        touch(ACTION_UP, 395);
        assertFalse(helper.mAnimating);
        frames(20);
        assertEquals(0, scrolled());

        // With row 24 first of 30, only a few rows lie below the view, so a held bottom touch
        // scrolls until the last row meets the bottom and the helper stops on its own.
        list.setSelection(24);
        frames(1);
        touch(ACTION_DOWN, 395);
        // At least 10 frames run so the animation can start, then frames go on while it runs; the
        // cap of 300 makes a scroll that never ends fail the asserts instead of hanging.
        for (int i = 0; i < 300 && (i < 10 || helper.mAnimating); i++) {
            frames(1);
        }
        assertFalse(helper.mAnimating);
        assertEquals(29, list.getLastVisiblePosition());
        assertEquals(400, list.getChildAt(list.getChildCount() - 1).getBottom());
    }
}
