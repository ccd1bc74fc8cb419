/*
 * Flattens a cursor of adverse reactions into list rows: an order-by header whenever the order
 * field changes, a reaction label whenever the term changes, and one drug row per cursor entry.
 * Each AdapterRow keeps only a cursor index and a view type, and getView and getReaction move the
 * shared cursor to that index before reading any field. The adapter owns its cursor: clear and
 * setCursor close the previous one. setCursor must have run before getCount or getItem is called,
 * because both read the row list it builds.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.adr.AdverseReaction;

import java.util.ArrayList;
import java.util.List;

public class AdverseReactionAdapter extends ArrayAdapter<AdverseReactionAdapter.AdapterRow> {

	private Typeface typeface;
	/**
	 * Closed by clear, which setCursor calls first, so a cursor handed to this adapter ends up
	 * closed by it.
	 */
	private Cursor cursor;
	/**
	 * One entry per visible list row; null after clear until setCursor rebuilds it.
	 */
	private List<AdapterRow> rows;

	public AdverseReactionAdapter(Context context, Cursor cursor) {
		// Layout resource 0 is passed because getView inflates its own layout for each row type.
		super(context, 0);
		setCursor(cursor, false);
		typeface = ResourcesCompat.getFont(context, R.font.roboto_medium);
	}

	public void setCursor(Cursor cursor, boolean autoNotify) {
		clear();
		this.cursor = cursor;
		// Builds the row list: an order-by header whenever the order field changes,
		// a reaction label whenever the term changes, and one row per cursor entry.
		int count = cursor.getCount();
		rows = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			// The first entry always opens with an order-by header followed by an unpadded
			// reaction label.
			if (i == 0) {
				rows.add(new AdapterRow(i, AdverseReaction.isOrderBySeverity(cursor) ? TYPE_ORDER_SEVERITY : TYPE_ORDER_ALPHABETICAL));
				rows.add(new AdapterRow(i, TYPE_REACTION_LABEL));
			} else {
				String currentOrderByField = AdverseReaction.getSelectedOrderByField(cursor);
				String currentTerm = AdverseReaction.getTerm(cursor);
				// Steps back one entry to compare fields; the next pass calls moveToPosition(i +
				// 1) before reading again, so the cursor position left here is not relied on.
				cursor.moveToPosition(i - 1);
				String previousOrderByField = AdverseReaction.getSelectedOrderByField(cursor);
				String previousTerm = AdverseReaction.getTerm(cursor);
				if (!TextUtils.equals(currentOrderByField, previousOrderByField)) {
					rows.add(new AdapterRow(i, AdverseReaction.isOrderBySeverity(cursor) ? TYPE_ORDER_SEVERITY : TYPE_ORDER_ALPHABETICAL));
				}

				if (!TextUtils.equals(currentTerm, previousTerm)) {
					// A label that directly follows a header is unpadded; one that follows a drug
					// row is padded. Example: entries (Severe, Nausea), (Severe, Nausea), (Severe,
					// Rash), (Mild, Headache) give header, label, item0, item1, padded label Rash,
					// item2, header, label Headache, item3, which is nine rows.
					rows.add(new AdapterRow(i, rows.get(rows.size() - 1).viewType != TYPE_ORDER_ALPHABETICAL && rows.get(rows.size() - 1).viewType != TYPE_ORDER_SEVERITY ? TYPE_REACTION_LABEL_PAD : TYPE_REACTION_LABEL));
				}
			}
			rows.add(new AdapterRow(i, TYPE_MONOGRAPH_ITEM));
		}
		if (autoNotify) {
			notifyDataSetChanged();
		}
	}

	@Override
	public void clear() {
		if (null != rows) {
			rows.clear();
			rows = null;
		}
		if (null != cursor) {
			cursor.close();
			cursor = null;
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	/**
	 * These values are also the list view types, so they must stay below getViewTypeCount().
	 */
	public static final int TYPE_ORDER_SEVERITY = 1;
	public static final int TYPE_ORDER_ALPHABETICAL = 0;
	public static final int TYPE_REACTION_LABEL = 2;
	public static final int TYPE_REACTION_LABEL_PAD = 3;
	public static final int TYPE_MONOGRAPH_ITEM = 4;

	@Override
	public int getItemViewType(int position) {
		return getItem(position).viewType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// All rows share one cursor, so it is repositioned to this row's entry before any field is
		// read.
		cursor.moveToPosition(getItem(position).position);
		View view = convertView;
		switch (getItemViewType(position)) {
		case TYPE_ORDER_SEVERITY:
			String text;
			if (null == convertView) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.adr_report_row_order_by_label_severity, parent, false);
			}
			text = AdverseReaction.getSelectedOrderByField(cursor);
			TextView label = (TextView) view.findViewById(android.R.id.text1);
			label.setText(text);
			// Severe maps to the severe color, Moderate to the major color and Mild to the
			// moderate color.
			if (TextUtils.equals(text, "Severe")) {
				label.setBackgroundResource(R.color.interaction_severe);
			} else if (TextUtils.equals(text, "Moderate")) {
				label.setBackgroundResource(R.color.interaction_major);
			} else if (TextUtils.equals(text, "Mild")) {
				label.setBackgroundResource(R.color.interaction_moderate);
			}
			label.setTypeface(typeface);
			break;
		case TYPE_ORDER_ALPHABETICAL:
			if (null == convertView) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.adr_report_row_order_by_label, parent, false);
			}
			((TextView) view.findViewById(android.R.id.text1)).setText(AdverseReaction.getSelectedOrderByField(cursor));
			label = (TextView) view.findViewById(android.R.id.text1);
			label.setTypeface(typeface);
			break;
		case TYPE_REACTION_LABEL:
			if (null == convertView) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.adr_report_row_reaction_label, parent, false);
			}
			label = (TextView) view.findViewById(android.R.id.text1);
			label.setText(AdverseReaction.getTerm(cursor));
			label.setTypeface(typeface);
			break;
		case TYPE_REACTION_LABEL_PAD:
			if (null == convertView) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.adr_report_row_reaction_label_padded, parent, false);
			}
			label = (TextView) view.findViewById(android.R.id.text1);
			label.setText(AdverseReaction.getTerm(cursor));
			label.setTypeface(typeface);
			break;
		case TYPE_MONOGRAPH_ITEM:
			if (null == convertView) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.adr_report_row_drug, parent, false);
			}
			((TextView) view.findViewById(android.R.id.text1)).setText(AdverseReaction.getName(cursor));
			TextView textView2 = ((TextView) view.findViewById(android.R.id.text2));
			textView2.setText(AdverseReaction.getMonographTypeLabel(cursor));
			// Adult monographs get orange subtitle text; all other monograph types get blue.
			int color = AdverseReaction.isAdultMonographType(cursor) ? R.color.els_orange : R.color.els_blue;
			textView2.setTextColor(getContext().getResources().getColor(color));
			break;
		default:
			throw new IllegalStateException("Invalid position type " + getItemViewType(position) + " " + new AdverseReaction(cursor));
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only drug rows respond to clicks; headers and reaction labels are disabled.
		return getItem(position).viewType == TYPE_MONOGRAPH_ITEM;
	}

	@Override
	public AdapterRow getItem(int position) {
		return rows.get(position);
	}

	public int getCursorCount() {
		// Counts cursor entries, which is fewer than getCount whenever headers or labels were
		// added.
		return cursor.getCount();
	}

	public AdverseReaction getReaction(int position) {
		cursor.moveToPosition(getItem(position).position);
		return new AdverseReaction(cursor);
	}

	public static class AdapterRow {

		/**
		 * Cursor entry this row reads from; a header, a label and a drug row can share one index.
		 */
		final int position;
		final int viewType;

		public AdapterRow(int position, int viewType) {
			this.position = position;
			this.viewType = viewType;
		}

	}

}
