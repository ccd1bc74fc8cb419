/*
 * Holds the views of one drug product row in a RecyclerView and forwards clicks to a
 * DrugAppearanceListener, together with the row's adapter position. This single object listens to
 * both the thumbnail and the whole row, and onClick tells the two apart by view id.
 */
package com.valronor.elseviercp.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.drugid.DrugAppearanceListener;

public class DrugProductViewHolder extends RecyclerView.ViewHolder
implements View.OnClickListener {
	
	public TextView productNameView;
	public TextView appearanceView;
	public TextView appearanceMultipleView;
	public ImageView thumbnailView;
	private DrugAppearanceListener listener;

	public DrugProductViewHolder(View itemView, DrugAppearanceListener listener) {
		super(itemView);
		this.listener=listener;
		
		productNameView = (TextView) itemView.findViewById(R.id.product_name_text_view);
		appearanceView = (TextView) itemView.findViewById(R.id.drug_appearance_text_view);
		appearanceMultipleView = (TextView) itemView.findViewById(R.id.drug_appearance_text_view_multiple);
		thumbnailView = (ImageView) itemView.findViewById(R.id.product_thumbnail_image_view);
		
		thumbnailView.setOnClickListener(this);
		itemView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A tap on the thumbnail goes to onItemLongClick, and any other tap on the row goes to
		// onItemClick; the position can be RecyclerView.NO_POSITION while the item is being
		// removed.
		if(v.getId()==R.id.product_thumbnail_image_view)
			listener.onItemLongClick(v, getAdapterPosition());
		else
			listener.onItemClick(v, getAdapterPosition());
	}
	

}
