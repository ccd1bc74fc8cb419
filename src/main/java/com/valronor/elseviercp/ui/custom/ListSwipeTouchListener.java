/*
 * Tracks one touch at a time on the list. On touch down it finds the row under the finger and, if
 * the callbacks allow that row, starts a velocity tracker. Moves that turn mostly sideways set
 * swiping, after which the row follows the finger and fades. On release the row either animates
 * off-screen and its position is reported, or animates back. reset() ends every gesture, and the
 * paused flag set by the scroll listener keeps new gestures from starting while the user drags the
 * list.
 */
package com.valronor.elseviercp.ui.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a row of a list be swiped sideways off the screen. A row the callbacks allow moves with the
 * finger; let go past half the row's width (or flung), it slides out and the callbacks are told
 * its position. Swiping pauses while the list scrolls (see {@link #getScrollListener()}).
 */
public class ListSwipeTouchListener implements View.OnTouchListener {

    /**
     * canSwipe is asked once, when the finger goes down; onSwipe is called after the slide-out
     * animation ends, always with a single position.
     */
    public interface SwipeCallbacks {
        /**
         * @param position flat list position of the touched row
         * @return whether that row may be swiped away
         */
        boolean canSwipe(int position);

        /**
         * @param listView               the list the rows were swiped out of
         * @param reverseSortedPositions flat positions of the swiped rows, highest first
         */
        void onSwipe(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final SwipeCallbacks callbacks;
    /**
     * The distance in pixels the finger must move sideways before a drag counts as a swipe.
     */
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * The duration in milliseconds of the slide-out and snap-back animations.
     */
    private final long animationTime;

    /**
     * The value 1 stands until a touch finds the list at least 2 pixels wide; the list's width is
     * then read once and used for the half-width dismiss rule and for the fade.
     */
    private int viewWidth = 1;
    /**
     * These are raw screen coordinates, so the moving row does not shift the measured distances.
     */
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Non-null only during a tracked gesture; MOVE, UP and CANCEL ignore events while it is null.
     */
    private VelocityTracker velocityTracker;
    private int downPosition = AbsListView.INVALID_POSITION;
    private View downView;
    /**
     * True while the list is being scrolled by touch.
     */
    private boolean paused;

    public ListSwipeTouchListener(ListView listView, SwipeCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.slop = vc.getScaledTouchSlop();
        // The threshold is sixteen times the system minimum: with a minimum of 50 pixels per
        // second, a fling needs at least 800.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * @return a scroll listener for the list that stops swipes while the list scrolls; a list has
     * one scroll listener, so callers that need their own forward to this one.
     */
    public AbsListView.OnScrollListener getScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fling and idle states both clear the flag, so only a finger-driven scroll blocks
                // swipes.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                downView = findChildAt(event);
                if (downView != null) {
                    // This is a flat list position. Rows the list cannot place, and rows that
                    // canSwipe refuses, are not tracked.
                    int position = listView.getPositionForView(downView);
                    if (position != AbsListView.INVALID_POSITION && callbacks.canSwipe(position)) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        downPosition = position;
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    } else {
                        downView = null;
                    }
                }
                // Returning false lets the list receive the down event too, so it can still scroll
                // or click until a swipe begins.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // Only a row that was moved needs animating back.
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Velocities are in pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // On a list 1080 pixels wide, a 600-pixel drag dismisses here; a 300-pixel drag
                // can still dismiss as a fling.
                if (Math.abs(deltaX) > viewWidth / 2f && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // Flung the same way the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                // The view and position are copied because reset() below clears the fields before
                // the animation ends.
                if (dismiss && downPosition != AbsListView.INVALID_POSITION) {
                    final View swipedView = downView;
                    final int swipedPosition = downPosition;
                    swipedView.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Row animations reuse the view's animator, so the listener is
                                    // cleared to stop a later animation of this row from calling
                                    // onSwipe again.
                                    swipedView.animate().setListener(null);
                                    // Rows are recycled: put this one back before the list rebinds.
                                    swipedView.setTranslationX(0);
                                    swipedView.setAlpha(1);
                                    callbacks.onSwipe(listView, new int[]{swipedPosition});
                                }
                            });
                } else if (downView != null) {
                    // This also runs for a tracked row that never started swiping, animating it to
                    // where it already is.
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // A scroll that starts during the gesture leaves the row wherever it was dragged
                // to.
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // With a slop of 24, dx 40 and dy 15 start a swipe, because 15 is under 20; dy 25
                // would not. Once set, swiping lasts until reset().
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // This stops the list's parents from taking over the gesture.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // Cancel the list's own handling of this touch (no click, no long press).
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(deltaX);
                    // Opacity falls from 1 at rest to 0 at half the width: dx 250 on a list 1000
                    // pixels wide gives 0.5.
                    downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming the move keeps the list from scrolling under the swipe.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private View findChildAt(MotionEvent event) {
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        listView.getLocationOnScreen(listViewCoords);
        // Subtracting the list's screen position from the raw coordinates gives list-local ones,
        // the frame that the child hit rects use.
        int x = (int) event.getRawX() - listViewCoords[0];
        int y = (int) event.getRawY() - listViewCoords[1];
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        // Returns null when the touch falls between or below the rows.
        return null;
    }

    /**
     * paused and viewWidth outlive the gesture; every other field returns to its idle value.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downX = 0;
        downY = 0;
        downView = null;
        downPosition = AbsListView.INVALID_POSITION;
        swiping = false;
    }
}
