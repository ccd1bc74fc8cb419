/*
 * Drives a two-group expandable list for sorting and filtering adverse reactions, reading and
 * changing the options held by the SortFilter singleton rather than any local state. The group at
 * groupOffset lists sort options and the next one lists filter options, where type-1 rows act as
 * headers and type-0 rows as checkable choices. The adapter is also the list's click handler: a
 * child click changes the matching selection, refreshes the views and tells the optional
 * SortFilterListener, and the filter group's reset button clears all filters the same way.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.adr.SortFilter;
import com.valronor.elseviercp.util.KeyboardUtils;

public class SortFilterAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	/**
	 * Index of the sort group; groupOffset + 1 is the filter group. Any other index falls through
	 * to defaults: null child, zero children, not selectable.
	 */
	public int groupOffset = 0;
	private Context context;
	private SortFilterListener listener;
	private boolean pendingReset;

	public SortFilterAdapter(Context context, Object listener, boolean prefsOverride) {
		this.context = context;
		// Kept only if the object implements SortFilterListener; otherwise changes are applied but
		// never reported.
		if (listener instanceof SortFilterListener) {
			this.listener = (SortFilterListener) listener;
		}

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		switch (groupPosition - groupOffset) {
		case 0:
			return SortFilter.getInstance(context).sortOptions.get(childPosition);
		case 1:
			return SortFilter.getInstance(context).allFilterOptions.get(childPosition);
		}
		return null;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		switch (groupPosition - groupOffset) {
		case 0:
			return SortFilter.getInstance(context).sortOptions.get(childPosition).getViewType();
		case 1:
			return SortFilter.getInstance(context).allFilterOptions.get(childPosition).getViewType();

		}
		return super.getChildType(groupPosition, childPosition);
	}

	@Override
	public int getChildTypeCount() {
		// Type 0 is a checkable option and type 1 a header; the list hands back a recycled
		// convertView only of the same type, which keeps the layouts chosen below consistent.
		return 2;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child shares id 0, which hasStableIds returning false allows.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView title = null;
		CheckBox checkbox = null;
		SortFilter.BaseSortFilterOption sff = (SortFilter.BaseSortFilterOption) getChild(groupPosition, childPosition);
		switch (groupPosition - groupOffset) {
		case 0:
			if (null == convertView) {
				convertView = View.inflate(context, R.layout.adr_sort_filter_cell_child, null);
			}
			title = (TextView) convertView.findViewById(R.id.cell_title_textview);
			title.setText(SortFilter.getInstance(context).sortOptions.get(childPosition).getTitle());
			checkbox = (CheckBox) convertView.findViewById(R.id.cell_checkbox);
			checkbox.setChecked(sff.isSelected());
			break;
		case 1:
			if (null == convertView) {
				// Filter headers use the header layout without a checkbox; filter choices use the
				// same checkable cell as the sort options.
				if (getChildType(groupPosition, childPosition) == 1) {
					convertView = View.inflate(context, R.layout.adr_sort_filter_cell_header, null);
				} else {
					convertView = View.inflate(context, R.layout.adr_sort_filter_cell_child, null);
				}
			}
			title = (TextView) convertView.findViewById(R.id.cell_title_textview);
			title.setText(sff.getTitle());
			if (getChildType(groupPosition, childPosition) == 0) {
				checkbox = (CheckBox) convertView.findViewById(R.id.cell_checkbox);
				checkbox.setChecked(sff.isSelected());
			}
			break;
		}
		// A checked option is shown in orange; unchecked options and headers without a checkbox
		// are shown in dark gray.
		if (null != checkbox) {
			if (checkbox.isChecked()) {
				title.setTextColor(context.getResources().getColor(R.color.els_orange));
			} else {
				title.setTextColor(context.getResources().getColor(R.color.dark_gray3));
			}
		} else {
			title.setTextColor(context.getResources().getColor(R.color.dark_gray3));
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		switch (groupPosition - groupOffset) {
		case 0:
			return SortFilter.getInstance(context).sortOptions.size();
		case 1:
			return SortFilter.getInstance(context).allFilterOptions.size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = View.inflate(context, R.layout.adr_sort_filter_group_cell, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.cell_title_textview);
		final Button reset = (Button) convertView.findViewById(R.id.cell_reset_button);
		// Set again on every bind because a recycled group view can move between the sort and
		// filter groups.
		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pendingReset = false;
				SortFilter sf = SortFilter.getInstance(context);
				// Nothing happens when no filter is active, so no refresh or callback fires.
				if (!sf.hasFilters()) {
					return;
				}
				sf.resetFilters(context);
				notifyDataSetChanged();
				if (null != listener) {
					listener.onChanged();
				}
			}
		});
		switch (groupPosition - groupOffset) {
		case 0:
			title.setText(context.getString(R.string.adr_group_sort));
			reset.setVisibility(View.GONE);
			break;
		case 1:
			title.setText(context.getString(R.string.adr_group_filter));
			// The reset button only appears in the filter group, and only while a filter is
			// active.
			if (SortFilter.getInstance(context).hasFilters()) {
				reset.setVisibility(View.VISIBLE);
			} else {
				reset.setVisibility(View.GONE);
			}
			break;
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.cell_icon_chevron);
		icon.setImageResource(R.drawable.accordion_arrow_icon);
		// The chevron is turned 180 degrees while the group is expanded and back to 0 when
		// collapsed.
		if (isExpanded) {
			KeyboardUtils.rotateImage(icon, 180.0F);
		} else {
			KeyboardUtils.rotateImage(icon, 0.0F);
		}
		return convertView;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return 0;
	}

	@Override
	public int getGroupTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		switch (groupPosition - groupOffset) {
		case 0:
			// Header rows (type 1) cannot be selected; only type-0 options can.
			return SortFilter.getInstance(context).sortOptions.get(childPosition).getViewType() == 0;
		case 1:
			return SortFilter.getInstance(context).allFilterOptions.get(childPosition).getViewType() == 0;
		}
		return false;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		switch (groupPosition - groupOffset) {
		case 0:
			// Acts only when a different sort option is clicked; clicking the current one changes
			// nothing and fires no callback.
			if (SortFilter.getInstance(context).sortOptions.indexOf(SortFilter.getInstance(context).sortOptions.getSelected()) != childPosition) {
				SortFilter.getInstance(context).sortOptions.setSelected(childPosition);
				notifyDataSetChanged();
				if (null != listener) {
					listener.onChanged();
				}
			}
			break;
		case 1:
			// The filter list mixes three kinds of option, and the child's class decides which
			// selection changes, using its index within that kind's own list. Header rows match
			// none of the three, so clicking them does nothing.
			Object child = getChild(groupPosition, childPosition);
			if (child instanceof SortFilter.FilterIncidenceSortFilterOption
					&& !SortFilter.getInstance(context).allFilterOptions.filterIncidenceOptions.getSelected().equals(child)) {
				SortFilter.getInstance(context).allFilterOptions.filterIncidenceOptions
						.setSelected(SortFilter.getInstance(context).allFilterOptions.filterIncidenceOptions.indexOf(child));
				notifyDataSetChanged();
				if (null != listener) {
					listener.onChanged();
				}
			} else if (child instanceof SortFilter.FilterSeveritySortFilterOption
					&& !SortFilter.getInstance(context).allFilterOptions.filterSeverityOptions.getSelected().equals(child)) {
				SortFilter.getInstance(context).allFilterOptions.filterSeverityOptions
						.setSelected(SortFilter.getInstance(context).allFilterOptions.filterSeverityOptions.indexOf(child));
				notifyDataSetChanged();
				if (null != listener) {
					listener.onChanged();
				}
			} else if (child instanceof SortFilter.FilterOnsetSortFilterOption
					&& !SortFilter.getInstance(context).allFilterOptions.filterOnsetOptions.getSelected().equals(child)) {
				SortFilter.getInstance(context).allFilterOptions.filterOnsetOptions
						.setSelected(SortFilter.getInstance(context).allFilterOptions.filterOnsetOptions.indexOf(child));
				notifyDataSetChanged();
				if (null != listener) {
					listener.onChanged();
				}
			}
			break;
		}
		SortFilter.getInstance(context).hasFilters();
		// Returning true marks the child click as handled.
		return true;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Returning false leaves expanding and collapsing to the list's default handling.
		return false;
	}

	public interface SortFilterListener {

		public void onChanged();
	}

}
