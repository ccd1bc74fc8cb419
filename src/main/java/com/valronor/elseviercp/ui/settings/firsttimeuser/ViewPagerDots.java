/*
 * Draws one circle per page of an attached ViewPager, centred in a row, with the current page's
 * circle filled and the others outlined. setViewPager stores the pager, copies its current item
 * and registers pageListener, whose page selections go through selectDot to update current and
 * redraw. onDraw reads the page count from the pager's adapter on every draw.
 */
package com.valronor.elseviercp.ui.settings.firsttimeuser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page of a ViewPager; the current page's dot is filled.
 */
public class ViewPagerDots extends View {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Four density-independent pixels in device pixels; spacing and height both derive from it,
     * e.g. density 2 gives radius 8 px, a 32 px tall view and centres 32 px apart.
     */
    private final float radius;
    private ViewPager pager;
    private int current;

    public ViewPagerDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 4 * getResources().getDisplayMetrics().density;
        paint.setColor(0xFF999999);
    }

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectDot(position);
        }
    };

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        current = pager.getCurrentItem();
        // Removing before adding keeps pageListener registered once when setViewPager is called
        // again with the same pager.
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        invalidate();
    }

    protected void selectDot(int position) {
        current = position;
        invalidate();
    }

    public void setViewPager(ViewPager pager, int colorRes) {
        // The colour is set before delegating, so it applies to both the filled and the outlined
        // dots.
        paint.setColor(getResources().getColor(colorRes));
        setViewPager(pager);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width follows the parent's spec, while height is always four radii, leaving one radius
        // of margin above and below each two-radius-wide dot.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (radius * 4));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no pager or no adapter, count is 0 and nothing is drawn.
        int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        float step = radius * 4;
        // Centres the row. For example, width 200, radius 8 and count 3 give step 32 and x 68, so
        // the centres fall at 68, 100 and 132.
        float x = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            // Only the dot whose index equals current is filled; a current outside 0..count-1
            // leaves every dot outlined.
            paint.setStyle(i == current ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x + i * step, getHeight() / 2f, radius, paint);
        }
    }
}
