/*
 * Draws the pager's dots in orange and takes the pager's page-change listener slot for itself. It
 * moves the dot on each page selection, then relays all three page events to one listener of its
 * own.
 */
package com.valronor.elseviercp.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.settings.firsttimeuser.ViewPagerDots;

/**
 * Orange pager dots that also pass the pager's page events on to the listener set with
 * {@link #setOnPageChangeListener}.
 */
public class CircleIndicator extends ViewPagerDots implements ViewPager.OnPageChangeListener {

    private ViewPager.OnPageChangeListener listener;

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.els_orange));
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        super.setViewPager(viewPager);
        // This setter holds a single listener, so it replaces any listener set the same way
        // before. Other code should register through this indicator's setOnPageChangeListener
        // instead.
        viewPager.setOnPageChangeListener(this);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The dot moves before the listener hears of the new page.
        selectDot(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
