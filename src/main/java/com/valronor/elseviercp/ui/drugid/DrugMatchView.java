/*
 * Result row that shows one matching product's imprint, long name and picture. Construction
 * inflates the row layout into the view and binds its children, and bind fills them from a
 * ProductInfo.
 */
package com.valronor.elseviercp.ui.drugid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.model.ProductInfo;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.tasks.PhotoBitmapTask;

public class DrugMatchView extends RelativeLayout {
    private TextView imprintTextView;
    private TextView nameTextView;
    private ImageView imageView;

    public DrugMatchView(Context context) {
        this(context, null);
    }

    public DrugMatchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrugMatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.drug_id_drug_match_item, this, true);
        bindViews();
    }

    private void bindViews() {
        imprintTextView = (TextView) findViewById(R.id.drug_imprint_text_view);
        nameTextView = (TextView) findViewById(R.id.drug_name_text_view);
        imageView = (ImageView) findViewById(R.id.drug_image_view);
    }

    public void bind(ProductInfo info) {
        imprintTextView.setText(info.imprint);
        nameTextView.setText(info.productNameLong);
        // The number of photos picks the image. None shows the single placeholder, more than one
        // shows the multiple-photo placeholder, and exactly one is loaded by a PhotoBitmapTask
        // given the image view to fill. info.photos is read without a null check, so bind needs a
        // list.
        if (info.photos.size() <= 0) {
            imageView.setImageResource(R.drawable.product_image_placeholder_white);
        } else if (info.photos.size() > 1) {
            imageView.setImageResource(R.drawable.product_image_placeholder_white_multiple);
        } else {
            Photo photo = info.photos.get(0);
            new PhotoBitmapTask(getContext(), imageView, false).execute(photo);
        }
    }

}
