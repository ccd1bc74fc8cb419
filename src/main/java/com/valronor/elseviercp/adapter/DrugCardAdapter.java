/*
 * Binds drug product cards in a RecyclerView, choosing one of two layouts per product by how many
 * photos it has. getItemViewType returns 0 for zero or one photo and 1 for more,
 * onCreateViewHolder inflates the single-image or pager layout for that type, and onBindViewHolder
 * fills the matching holder. The context used during binding is captured in onCreateViewHolder,
 * which RecyclerView calls for a holder before binding it. Taps go to the DrugAppearanceListener
 * handed to each holder.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.application.ElsevierApplication;
import com.valronor.elseviercp.model.ProductInfo;
import com.valronor.elseviercp.tasks.PhotoBitmapTask;
import com.valronor.elseviercp.ui.drugid.DrugAppearanceListener;

import java.util.ArrayList;

public class DrugCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private ArrayList<ProductInfo> items;
	private Context context;
	private DrugAppearanceListener listener;

	public DrugCardAdapter(ArrayList<ProductInfo> items, DrugAppearanceListener listener) {
		this.items = items;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Example: a product with three photos gets type 1 and the pager card; one with no photos
		// still gets type 0.
		return items.get(position).photos.size() <= 1? 0 : 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		ProductInfo productInfo = items.get(position);
		PhotoBitmapTask photoBitmapTask;
		PhotoPagerAdapter pagerAdapter;

		// A holder that is not an ImagePagerViewHolder came from the default branch of
		// onCreateViewHolder, so the cast to DrugProductViewHolder below holds.
		if (!(holder instanceof ImagePagerViewHolder)) {
			// Single photo
			boolean isMultiple = productInfo.groupCount > 1;

			DrugProductViewHolder drugHolder = (DrugProductViewHolder)holder;
			drugHolder.productNameView.setText(productInfo.productNameLong);
			drugHolder.appearanceView.setText(productInfo.description);
			drugHolder.appearanceMultipleView.setVisibility(isMultiple? View.VISIBLE : View.GONE);

			// Product Image
			if(productInfo.photos.size() > 0) {
				// Only the first photo is loaded, off the main thread on the shared thread pool,
				// and the image height is fixed to the card dimension.
				photoBitmapTask = new PhotoBitmapTask(context, drugHolder.thumbnailView, true);
				photoBitmapTask.setResizeAfterLoad(true);
				photoBitmapTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, productInfo.photos.get(0));
				drugHolder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
				ViewGroup.LayoutParams params = drugHolder.thumbnailView.getLayoutParams();
				params.height = (int) context.getResources().getDimension(R.dimen.card_view_image_height);
			} else {
				// Cancels any image-loader request still tied to this recycled view, then shows a
				// placeholder sized to its own intrinsic height, using the stacked variant when
				// groupCount is above 1.
				ElsevierApplication.getInstance().getImageLoader().cancelRequest(drugHolder.thumbnailView);
				int imageResId = isMultiple ? R.drawable.product_image_placeholder_white_multiple
						: R.drawable.product_image_placeholder_white;
				Drawable image = context.getResources().getDrawable(imageResId);
				drugHolder.thumbnailView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ViewGroup.LayoutParams params = drugHolder.thumbnailView.getLayoutParams();
				params.height = image.getIntrinsicHeight();
				drugHolder.thumbnailView.setImageDrawable(image);
			}
		} else {
			ImagePagerViewHolder imageViewHolder = (ImagePagerViewHolder)holder;
			imageViewHolder.nameView.setText(productInfo.productNameLong);
			imageViewHolder.appearanceView.setText(productInfo.description);
			// A new pager adapter is built on every bind, and the indicator is told the first page
			// is selected.
			pagerAdapter = new PhotoPagerAdapter(context, productInfo.photos);
			imageViewHolder.pager.setAdapter(pagerAdapter);
			imageViewHolder.indicator.setViewPager(imageViewHolder.pager);
			imageViewHolder.indicator.onPageSelected(0);
		}

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder;
		View view;
		context = parent.getContext();

		switch (viewType){
			case 1: // contains multiple images
				view = LayoutInflater.from(context).inflate(R.layout.drug_id_card_multi_image, parent, false);
				viewHolder = new ImagePagerViewHolder(view, listener);
				break;
			default: // contains single image
				view = LayoutInflater.from(context).inflate(R.layout.drug_id_card_single_image, parent, false);
				viewHolder = new DrugProductViewHolder(view, listener);
				break;
		}
		return viewHolder;
	}
}
