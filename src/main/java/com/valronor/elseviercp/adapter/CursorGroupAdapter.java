/*
 * Expandable list base that binds a group cursor to children cursors supplied up front in a map
 * keyed by each group's group_title, and that shows only the first few children of a group until
 * its limit is lifted. One boolean per group records whether the limit still applies.
 * getChildrenCount applies the cap and clears the flag for groups too small to need it,
 * disableChildLimit lifts it for a "show all" action, and getFullChildrenCount always reports the
 * uncapped size.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.util.KeyboardUtils;

import java.util.HashMap;

public class CursorGroupAdapter extends CursorTreeAdapter {

	/**
	 * Generated once when the class is loaded, so every instance shares the same two ids.
	 */
	public static final int groupLoaderId = KeyboardUtils.generateViewId();
	public static final int childLoaderId = KeyboardUtils.generateViewId();

	boolean[] childLimitFlags;
	private Context context;

	public CursorGroupAdapter(Cursor group, HashMap<String, Cursor> children, Context context) {
		super(group, context);
		this.context = context;
		// Sized from the group count at construction; each flag starts true, meaning that group's
		// children are still capped.
		childLimitFlags = new boolean[group.getCount()];
		for (int i = 0; i < childLimitFlags.length; i++) {
			childLimitFlags[i] = true;
		}
		for (int i = 0; i < group.getCount(); i++) {
			group.moveToPosition(i);
			// A group whose title has no key in the map gets a null children cursor.
			Cursor childCursor = children.get(group.getString(group.getColumnIndex("group_title")));
			setChildrenCursor(i, childCursor);
		}
	}

	public void disableChildLimit(int groupPosition) {
		childLimitFlags[groupPosition] = false;
	}

	public int getFullChildrenCount(int groupPosition) {
		return super.getChildrenCount(groupPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// For the monograph search subclass the cap depends on the group title: 6 for the
		// monographs group, 4 for others. Example: 10 children in another group return 4 while
		// capped; a monographs group with 5 children falls below 6, so its flag is cleared and 5
		// is returned from then on.
		if (this instanceof MonographSearchAdapter) {
			Cursor groupCursor = getGroup(groupPosition);
			String groupTitle = groupCursor.getString(groupCursor.getColumnIndex("group_title"));
			boolean isMonographGroup = context.getString(R.string.monograph_group_monographs).equalsIgnoreCase(groupTitle);
			int allChildren = super.getChildrenCount(groupPosition);
			if (childLimitFlags[groupPosition]) {
				if (allChildren >= (isMonographGroup ? 6 : 4) && !isMonographGroup) {
					return 4;
				} else if (allChildren >= (isMonographGroup ? 6 : 4) && isMonographGroup) {
					return 6;
				}
				childLimitFlags[groupPosition] = false;
			}
			return allChildren;
		}
		int allChildren = super.getChildrenCount(groupPosition);
		if (childLimitFlags[groupPosition]) {
			// Otherwise the cap depends on position: group 0 shows at most 6 children and the rest
			// at most 4.
			if (allChildren >= (groupPosition == 0 ? 6 : 4) && groupPosition != 0) {
				return 4;
			} else if (allChildren >= (groupPosition == 0 ? 6 : 4) && groupPosition == 0) {
				return 6;
			}
			childLimitFlags[groupPosition] = false;
		}
		return allChildren;
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {

	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public Cursor getChildrenCursor(Cursor groupCursor) {
		return null;
	}

	@Override
	protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
		return null;
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
		return null;
	}

}
