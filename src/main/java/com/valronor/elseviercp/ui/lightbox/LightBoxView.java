/*
 * Frame layout holding a view pager and a circle indicator; callers pass the page adapter,
 * starting page and optional page listener, and the indicator is wired up only when there is more
 * than one page.
 */
package com.valronor.elseviercp.ui.lightbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.custom.CircleIndicator;

public class LightBoxView extends FrameLayout {
    ViewPager mViewPager;
    CircleIndicator mCircleIndicator;

    public LightBoxView(Context context) {
        this(context, null);
    }

    public LightBoxView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LightBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated content becomes this view's children before the
        // fields are bound.
        View view = inflater.inflate(R.layout.light_box_view, this, true);
        ButterKnife.bind(this, view);
    }

    /**
     * Sets the pager adapter and the page to show
     */
    public void setPagerAdapter(PagerAdapter pagerAdapter, int currentPagerPosition, @Nullable ViewPager.OnPageChangeListener listener) {
        mViewPager.setAdapter(pagerAdapter);
        // Set after the adapter, because the pager ignores setCurrentItem while it has no adapter
        // or no pages.
        mViewPager.setCurrentItem(currentPagerPosition);

        // gets the count of the pages
        int pagerCount = pagerAdapter.getCount();

        // For example, PhotoPagerAdapter with null photos reports a count of 1, so no indicator is
        // attached.
        if (pagerCount > 1) {
            mCircleIndicator.setViewPager(mViewPager);
            mCircleIndicator.onPageSelected(currentPagerPosition);
            mCircleIndicator.setOnPageChangeListener(listener);
        } else {
            mViewPager.setOnPageChangeListener(listener);
        }
    }
}
