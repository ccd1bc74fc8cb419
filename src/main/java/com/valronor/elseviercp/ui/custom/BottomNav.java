/*
 * Builds a horizontal bar with one equally wide text item per MainTab, each showing its title with
 * its icon above it. A tap reports that tab to the listener, and selectTab recolours the items.
 * Child i corresponds to the i-th MainTab value because the items are added in that order.
 */
package com.valronor.elseviercp.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.MainTab;

/**
 * The bottom bar: one item (icon and title) for each {@link MainTab}, in index order.
 */
public class BottomNav extends LinearLayout {

    public interface OnNavItemSelectedListener {
        void onTabSelected(MainTab tab);
    }

    private OnNavItemSelectedListener listener;

    public BottomNav(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (MainTab tab : MainTab.values()) {
            TextView item = new TextView(context);
            item.setText(tab.titleRes);
            // The size is in sp.
            item.setTextSize(10);
            item.setGravity(Gravity.CENTER);
            item.setCompoundDrawablesWithIntrinsicBounds(0, tab.iconRes, 0, 0);
            item.setOnClickListener(v -> {
                if (listener != null) {
                    // Taps are ignored while no listener is set.
                    listener.onTabSelected(MainTab.fromIndex(tab.index));
                }
            });
            // Zero width with weight 1 gives every item the same share of the bar.
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnTabClickListener(OnNavItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Highlights the item at index; -1 highlights none.
     */
    public void selectTab(int index) {
        // Only the look and the selected state change; the listener is not called. An index out of
        // range leaves every item grey.
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            item.setSelected(i == index);
            item.setTextColor(getResources().getColor(i == index ? R.color.els_orange : R.color.dark_gray2));
        }
    }
}
