/*
 * Fills the strip with one equally weighted tab per adapter page and listens to the pager to track
 * the current page, which decides where the indicator is drawn. Tab taps control the pager's
 * visibility and page and report to the listener; the pager's page events only move the indicator.
 */
package com.valronor.elseviercp.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.valronor.elseviercp.R;

/**
 * A strip of tabs, one per page of a ViewPager, with an indicator under the current tab and an
 * underline across the strip. The tab views come from the pager's adapter when it is a
 * {@link TabViewProvider}. Tapping a tab opens the (hidden) pager on that page; tapping the open
 * tab again closes it.
 */
public class SlidingTabView extends LinearLayout implements ViewPager.OnPageChangeListener {

    public interface OnTabClickListener {
        void onCriteriaToggled(int index);

        void onPanelDismissed();
    }

    public interface TabViewProvider {
        View getTabView(int position);
    }

    private ViewPager viewPager;
    private OnTabClickListener listener;
    private int current;
    private int indicatorHeight;
    private int underlineHeight;
    private final Paint paint = new Paint();

    public SlidingTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; this lets the underline and indicator be drawn.
        setWillNotDraw(false);
        paint.setColor(getResources().getColor(R.color.els_orange));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        removeAllViews();
        // The adapter must implement TabViewProvider, or the cast below throws.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            View tab = ((TabViewProvider) pager.getAdapter()).getTabView(i);
            // A tab view still attached from an earlier call must be detached before it can be
            // added again; the cast expects its parent to be a LinearLayout.
            if (tab.getParent() != null) {
                ((LinearLayout) tab.getParent()).removeView(tab);
            }
            // Each click listener needs its own final copy of the loop index.
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClicked(index);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // This is set directly because no page event fires for the page already showing.
        current = pager.getCurrentItem();
    }

    private void onTabClicked(int index) {
        // A second tap on the open tab hides the pager instead of selecting the page again.
        if (viewPager.getVisibility() == View.VISIBLE && index == viewPager.getCurrentItem()) {
            viewPager.setVisibility(View.GONE);
            if (listener != null) {
                listener.onPanelDismissed();
            }
            return;
        }
        viewPager.setVisibility(View.VISIBLE);
        // The pager jumps without animation; moving to a different page also fires onPageSelected,
        // which moves the indicator.
        viewPager.setCurrentItem(index, false);
        if (listener != null) {
            listener.onCriteriaToggled(index);
        }
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    public void setIndicatorHeight(int px) {
        indicatorHeight = px;
        invalidate();
    }

    public void setUnderlineHeight(int px) {
        underlineHeight = px;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // Both heights start at 0, so nothing shows until their setters are called.
        canvas.drawRect(0, height - underlineHeight, getWidth(), height, paint);
        // This is null when current has no matching tab, and then only the underline is drawn.
        View tab = getChildAt(current);
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
