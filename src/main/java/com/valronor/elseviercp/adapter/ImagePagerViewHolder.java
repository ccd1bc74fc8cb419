/*
 * Holds the views of a drug card that pages through several photos, and routes taps to a
 * DrugAppearanceListener. A tap on the card goes to onItemClick; a single tap on the ViewPager,
 * found by a GestureDetector, goes to onItemLongClick with the pager as the view.
 */
package com.valronor.elseviercp.adapter;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.custom.CircleIndicator;
import com.valronor.elseviercp.ui.drugid.DrugAppearanceListener;

public class ImagePagerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	public ViewPager pager;
	public CircleIndicator indicator;
	public TextView nameView;
	public TextView appearanceView;

	private DrugAppearanceListener listener;

	public ImagePagerViewHolder(View view,DrugAppearanceListener listener) {
		super(view);
		this.listener = listener;

		nameView = (TextView)view.findViewById(R.id.product_name_text_view);
		appearanceView = (TextView)view.findViewById(R.id.drug_appearance_text_view);
		pager = (ViewPager) view.findViewById(R.id.product_thumbnail_image_pager);
		indicator = (CircleIndicator)view.findViewById(R.id.circleIndicator);
		GestureDetector gestureDetector = new GestureDetector(view.getContext(), new SwipeGestureListener());

		// Returning false leaves the event to the ViewPager, so swiping still works while the
		// detector only watches for taps.
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}
		});

		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		listener.onItemClick(v, getAdapterPosition());
	}

	// Forwards single taps on the ViewPager to the listener
	private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Returns false; the touch listener above ignores the detector's result either way.
			listener.onItemLongClick(pager, getAdapterPosition());
			return false;
		}
	}
}
