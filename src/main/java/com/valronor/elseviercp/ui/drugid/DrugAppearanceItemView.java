/*
 * Grid cell that shows a filter item's icon and title. Construction inflates the child layout into
 * the view and binds the image and text views. inflate builds a detached cell from the item layout
 * for an adapter, which then calls setItem with each item's image and title resources.
 */
package com.valronor.elseviercp.ui.drugid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valronor.elseviercp.R;

public class DrugAppearanceItemView extends LinearLayout {

    private ImageView imageView;
    private TextView titleTextView;

    public DrugAppearanceItemView(Context context) {
        this(context, null);
    }

    public DrugAppearanceItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrugAppearanceItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.drug_appearance_item_view_child, this, true);
        bindViews();
    }

    private void bindViews() {
        imageView = (ImageView) findViewById(R.id.drug_id_appearance_image_view);
        titleTextView = (TextView) findViewById(R.id.drug_id_appearance_text_view);
    }

    /**
     * The item layout's root must be this class, otherwise the cast throws. attachToRoot is false,
     * so the grid adds the cell itself.
     */
    public static DrugAppearanceItemView inflate(ViewGroup parent) {
        return (DrugAppearanceItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drug_appearance_item_view, parent, false);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    /**
     * Both resources come from the item through the DrugFilterItem methods, so any filter enum can
     * be shown in this cell.
     */
    public void setItem(DrugFilterItem item) {
        titleTextView.setText(item.getTitleRes());
        imageView.setImageResource(item.getImageRes());
    }
}
