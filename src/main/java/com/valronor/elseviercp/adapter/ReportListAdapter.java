/*
 * Adds a drugs group at position 0 in front of the sort and filter groups of SortFilterAdapter.
 * Every override checks for group 0 and otherwise passes the same position to super. The
 * constructor sets the inherited groupOffset to 1 to account for this extra leading group. The
 * adapter owns the list of chosen monographs: adding, removing and clearing change it and refresh
 * the list. Drug rows and the drugs header take clicks but do nothing with them.
 */
package com.valronor.elseviercp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.MonographSearchObject;
import com.valronor.elseviercp.pojo.adr.SortFilter;

import java.util.ArrayList;

/**
 * The adverse-reaction report builder's list: group 0 holds the drugs (monographs) chosen for the
 * report, and the sort and filter groups of {@link SortFilterAdapter} follow it.
 */
public class ReportListAdapter extends SortFilterAdapter {

	/**
	 * Every override compares against this index before it delegates.
	 */
	private static final int MONOGRAPH_GROUP = 0;
	/**
	 * Must not equal a type that super.getGroupType returns, and must stay below
	 * getGroupTypeCount.
	 */
	private static final int GROUP_TYPE_MONOGRAPHS = 1;
	/**
	 * Must not equal a type that super.getChildType returns, and must stay below
	 * getChildTypeCount.
	 */
	private static final int CHILD_TYPE_MONOGRAPH = 2;

	private final Context context;
	/**
	 * Insertion order is display order. getMonographs hands out this same list, so a caller who
	 * changes it directly gets no notifyDataSetChanged.
	 */
	private final ArrayList<MonographSearchObject> monographs = new ArrayList<>();

	public ReportListAdapter(Activity activity, Object listener, boolean prefsOverride) {
		super(activity, listener, prefsOverride);
		this.context = activity;
		// Tells the base class that its groups sit one position later because of the drugs group.
		groupOffset = 1;
	}

	public boolean hasMonographs() {
		return !monographs.isEmpty();
	}

	public ArrayList<MonographSearchObject> getMonographs() {
		return monographs;
	}

	/**
	 * A monograph already in the report is not added twice.
	 */
	public void addMonograph(MonographSearchObject monograph) {
		// contains uses MonographSearchObject.equals, so what counts as the same drug depends on
		// how that class defines equals.
		if (!monographs.contains(monograph)) {
			monographs.add(monograph);
			notifyDataSetChanged();
		}
	}

	public void removeMonograph(MonographSearchObject monograph) {
		// Also matches by equals; the list is refreshed even when nothing was removed.
		monographs.remove(monograph);
		notifyDataSetChanged();
	}

	/**
	 * Empties the report and puts the sort and filters back to their defaults.
	 */
	public void clearMonographs(Context context) {
		monographs.clear();
		// The SortFilter singleton is reset with the context passed in, not the adapter's own.
		SortFilter.getInstance(context).reset(context);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		// For example, a base with 3 groups gives 4 here, with the drugs group at 0.
		return 1 + super.getGroupCount();
	}

	@Override
	public int getGroupType(int groupPosition) {
		return groupPosition == MONOGRAPH_GROUP ? GROUP_TYPE_MONOGRAPHS : super.getGroupType(groupPosition);
	}

	@Override
	public int getGroupTypeCount() {
		return 1 + super.getGroupTypeCount();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (groupPosition != MONOGRAPH_GROUP) {
			return super.getGroupView(groupPosition, isExpanded, convertView, parent);
		}
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.adr_builder_drugs_group, null);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(R.string.adr_group_drugs);
		return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition indexes monographs directly, so it must be below getChildrenCount(0).
		return groupPosition == MONOGRAPH_GROUP ? monographs.get(childPosition) : super.getChild(groupPosition, childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupPosition == MONOGRAPH_GROUP ? monographs.size() : super.getChildrenCount(groupPosition);
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return groupPosition == MONOGRAPH_GROUP ? CHILD_TYPE_MONOGRAPH : super.getChildType(groupPosition, childPosition);
	}

	@Override
	public int getChildTypeCount() {
		return 1 + super.getChildTypeCount();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (groupPosition != MONOGRAPH_GROUP) {
			return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.adr_builder_drug_item, null);
		}
		MonographSearchObject monograph = monographs.get(childPosition);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(monograph.Name);
		TextView type = (TextView) convertView.findViewById(android.R.id.text2);
		// As in the search list, MonographType must parse to a valid index into
		// monographTypeToString, or this throws.
		int monographType = Integer.parseInt(monograph.MonographType);
		type.setText(MonographSearchObject.monographTypeToString[monographType]);
		// Type 0 is orange and every other type is blue, the same colours the search list uses.
		type.setTextColor(context.getResources().getColor(monographType == 0 ? R.color.els_orange : R.color.els_blue));
		// Swiping moves the row; a recycled row must start in place.
		convertView.setTranslationX(0);
		convertView.setAlpha(1);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Group 0 is checked first, so super is never asked about the drugs group.
		return groupPosition != MONOGRAPH_GROUP && super.isChildSelectable(groupPosition, childPosition);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		if (groupPosition == MONOGRAPH_GROUP) {
			// Returning true consumes the click, so tapping a drug row has no effect.
			return true;
		}
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	/**
	 * The drugs group stays open; the sort and filter groups open and close as usual.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		if (groupPosition == MONOGRAPH_GROUP) {
			return true;
		}
		return super.onGroupClick(parent, v, groupPosition, id);
	}
}
