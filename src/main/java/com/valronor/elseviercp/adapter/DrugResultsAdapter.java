/*
 * Lists drug search results in a RecyclerView, one row per product with name, appearance text and
 * a thumbnail. onBindViewHolder picks one of three thumbnail states: a stacked placeholder for
 * grouped products, a photo in a frame when photos exist, or a grey placeholder otherwise. The
 * nested holder sends taps to the DrugAppearanceListener, splitting thumbnail taps from row taps.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.model.ProductInfo;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.tasks.PhotoBitmapTask;
import com.valronor.elseviercp.ui.drugid.DrugAppearanceListener;
import com.valronor.elseviercp.util.KeyboardUtils;

import java.util.ArrayList;

public class DrugResultsAdapter extends RecyclerView.Adapter<DrugResultsAdapter.DrugResultViewHolder> {
	private ArrayList<ProductInfo> items;
	private DrugAppearanceListener listener;
	private Context context;

	public DrugResultsAdapter(ArrayList<ProductInfo> objects, DrugAppearanceListener listener) {
		this.items = objects;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public DrugResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drug_id_results_list_item, parent, false);
		// Kept for onBindViewHolder, which needs resources for the dp conversion and the photo
		// task; a holder is always created before it is bound.
		context = parent.getContext();
		return new DrugResultViewHolder(view, listener);
	}

	@Override
	public void onBindViewHolder(DrugResultViewHolder holder, int position) {
		ProductInfo productInfo = items.get(position);

		// Put name in text view
		String name = productInfo.productNameLong;
		holder.nameView.setText(name);

		// Put desription in text view
		String description = productInfo.description;
		holder.appearanceView.setText(description);

		int p7 = KeyboardUtils.dpToPx(context.getResources(), 7);
		int p2 = KeyboardUtils.dpToPx(context.getResources(), 2);
		int p6 = KeyboardUtils.dpToPx(context.getResources(), 6);

		// Handle multiple products
		if (productInfo.groupCount > 1) {
			// A grouped product (groupCount above 1) shows the stacked placeholder with no padding
			// and no expand icon, whatever photos it has.
			holder.expandView.setVisibility(View.GONE);
			holder.thumbnailView.setImageResource(R.drawable.product_image_placeholder_white_multiple);
			holder.multipleAppearanceView.setVisibility(View.VISIBLE);
			holder.thumbnailView.setPadding(0, 0, 0, 0);

			// Handle single product
		} else 	{
			holder.multipleAppearanceView.setVisibility(View.GONE);
			if(!productInfo.photos.isEmpty()) {
				holder.expandView.setVisibility(View.VISIBLE);
				// More than one photo gets a stacked-card background with padding open at the
				// bottom and narrower on the left; a single photo gets a plain grey frame with
				// equal padding on all sides.
				if(productInfo.photos.size() > 1) {
					holder.thumbnailView.setBackgroundResource(R.drawable.mono_product_multiple);
					holder.thumbnailView.setPadding(p2, p7, p7, 0);
				}
				else {
					holder.thumbnailView.setBackgroundResource(R.color.light_gray2);
					holder.thumbnailView.setPadding(p6, p6, p6, p6);
				}

				// Add thumbnail
				Photo photo = productInfo.photos.get(0);
				// Loads only the first photo, using AsyncTask's default executor rather than the
				// thread pool used in DrugCardAdapter.
				new PhotoBitmapTask(context, holder.thumbnailView, false).execute(photo);
			}
			else {
				// Background, image, padding and the expand icon are all set here because the
				// holder may be recycled from a row that showed a photo.
				holder.thumbnailView.setBackgroundResource(R.color.light_gray2);
				holder.thumbnailView.setImageResource(R.drawable.product_image_placeholder_grey);
				holder.thumbnailView.setPadding(0, 0, 0, 0);
				holder.expandView.setVisibility(View.GONE);
			}
		}        
	}

	public static class DrugResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public ImageView thumbnailView;
		public ImageView expandView;
		public TextView nameView;
		public TextView appearanceView;
		public TextView multipleAppearanceView;

		public DrugAppearanceListener listener;

		/**
		 * The row and the thumbnail both use this holder as their click listener.
		 */
		public DrugResultViewHolder(View view, DrugAppearanceListener listener) {
			super(view);

			view.setOnClickListener(this);
			this.listener = listener;

			nameView = (TextView)view.findViewById(R.id.product_name_text_view);
			appearanceView = (TextView)view.findViewById(R.id.drug_appearance_text_view);
			thumbnailView = (ImageView)view.findViewById(R.id.product_thumbnail_image_view);
			thumbnailView.setOnClickListener(this);
			expandView = (ImageView)view.findViewById(R.id.thumbnail_expand_image_view);
			multipleAppearanceView = (TextView)view.findViewById(R.id.drug_appearance_text_view_multiple);
		}

		@Override
		public void onClick(View v) {
			// The thumbnail is the only ImageView given this listener, so its taps go to
			// onItemLongClick and row taps to onItemClick; getAdapterPosition can be
			// RecyclerView.NO_POSITION while the adapter is updating.
			if(v instanceof ImageView) {
				listener.onItemLongClick(v, getAdapterPosition());
			}
			else {
				listener.onItemClick(v, getAdapterPosition());
			}
		}
	}
}
