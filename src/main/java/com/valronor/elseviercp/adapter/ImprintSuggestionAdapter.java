/*
 * Shows a fixed array of imprint strings in a RecyclerView and reports the tapped one. Each row's
 * root view is the TextView itself, which is also its click target, and a click hands the row's
 * current text to the ImprintSelectionListener given to the adapter.
 */
package com.valronor.elseviercp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valronor.elseviercp.R;

public class ImprintSuggestionAdapter extends RecyclerView.Adapter<ImprintSuggestionAdapter.ImprintViewHolder> {
	private String[] imprints;
	private ImprintSelectionListener listener;

	public ImprintSuggestionAdapter(String[] items, ImprintSelectionListener listener) {
		this.imprints = items;
		this.listener = listener;
	}

	private String getItem(int position){
		return imprints[position];
	}

	@Override
	public void onBindViewHolder(ImprintViewHolder holder, int position) {
		String imprintText = getItem(position);
		holder.textView.setText(imprintText);
	}

	@Override
	public int getItemCount() {
		return imprints.length;
	}

	@Override
	public ImprintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.drug_id_imprint_suggestion_list_item, parent, false);

		return new ImprintViewHolder(v, listener);
	}

	public static class ImprintViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		public TextView textView;
		private ImprintSelectionListener listener;

		public ImprintViewHolder(View itemView, ImprintSelectionListener listener) {
			super(itemView);
			// Casting itemView requires the root of the inflated layout to be a TextView.
			textView = (TextView)itemView;
			textView.setOnClickListener(this);
			this.listener = listener;
		}

		@Override
		public void onClick(View v) {
			// Passes the displayed text rather than a position, so the listener gets exactly what
			// the row shows.
			listener.onImprintSelected(((TextView)v).getText());
		}
	}

	/**
	 * Callback for the imprint a user picks.
	 */
	public interface ImprintSelectionListener {
		void onImprintSelected(CharSequence imprint);
	}
}
