/*
 * Renders the "all" entry of a filter grid as a text-only cell. The three-argument constructor
 * inflates the child layout into the view and binds its title. The static inflate builds a whole
 * cell from the item layout, and an adapter then fills it through setItem.
 */
package com.valronor.elseviercp.ui.drugid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valronor.elseviercp.R;

public class DrugAppearanceAllItemView extends LinearLayout {

    private TextView titleTextView;

    public DrugAppearanceAllItemView(Context context) {
        this(context, null);
    }

    public DrugAppearanceAllItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrugAppearanceAllItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.drug_appearance_all_item_view_child, this, true);
        bindViews();
    }

    private void bindViews() {
        titleTextView = (TextView) findViewById(R.id.drug_id_appearance_text_view);
    }

    /**
     * The cell is inflated without attaching, so the grid adds it itself. The layout's root must
     * be this class, or the cast throws.
     */
    public static DrugAppearanceAllItemView inflate(ViewGroup parent) {
        return (DrugAppearanceAllItemView)LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drug_appearance_all_item_view, parent, false);
    }

    public void setItem(DrugFilterItem item) {
        titleTextView.setText(item.getTitleRes());
    }
}
