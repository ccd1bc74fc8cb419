/*
 * Checks after every scroll change whether the last child's bottom edge is inside the visible area
 * and, if so, calls the listener.
 */
package com.valronor.elseviercp.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its {@link ScrollListener} when it has been scrolled to the bottom.
 */
public class CustomScrollView extends ScrollView {

    public interface ScrollListener {
        void onScrollEnd();
    }

    private ScrollListener listener;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * null clears the listener.
     */
    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null || getChildCount() == 0) {
            return;
        }
        View content = getChildAt(getChildCount() - 1);
        // Content bottom 2000, view height 800 and scrollY 1200 give 0, so it fires. It fires
        // again on each further scroll change while the bottom stays in view.
        if (content.getBottom() - (getHeight() + getScrollY()) <= 0) {
            listener.onScrollEnd();
        }
    }
}
