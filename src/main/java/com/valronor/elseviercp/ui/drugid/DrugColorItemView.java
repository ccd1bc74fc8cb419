/*
 * Color grid cell with a swatch, a check image and a title. Construction inflates the child layout
 * into the view and binds the three children. inflate builds a detached cell from the item layout,
 * and setItem fills all three children from one DrugColor.
 */
package com.valronor.elseviercp.ui.drugid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valronor.elseviercp.R;

public class DrugColorItemView extends FrameLayout {

    private ImageView imageView;
    private View colorView;
    private TextView titleTextView;

    public DrugColorItemView(Context context) {
        this(context, null);
    }

    public DrugColorItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrugColorItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.drug_color_item_view_child, this, true);
        bindViews();
    }

    private void bindViews() {
        colorView = findViewById(R.id.drug_id_appearance_color_view);
        imageView = (ImageView) findViewById(R.id.drug_id_appearance_image_view);
        titleTextView = (TextView) findViewById(R.id.drug_id_appearance_text_view);
    }

    /**
     * The item layout's root must be this class, or the cast throws.
     */
    public static DrugColorItemView inflate(ViewGroup parent) {
        return (DrugColorItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drug_color_item_view, parent, false);
    }

    public View getColorView() {
        return colorView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }


    /**
     * The swatch takes the color resource, while the check image and the title's text color both
     * follow the item's flag. For example, BLACK gets the white check selector and a light_gray1
     * title.
     */
    public void setItem(DrugColor item) {
        colorView.setBackgroundResource(item.getColorRes());
        titleTextView.setText(item.getTitleRes());
        titleTextView.setTextColor(getResources().getColor(item.getCheckColorRes()));
        imageView.setImageResource(item.getImageRes());
    }
}
