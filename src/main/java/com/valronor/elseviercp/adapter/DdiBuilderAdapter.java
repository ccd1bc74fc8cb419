/*
 * Backs a two-group expandable list, with drugs in group 0 and lifestyle concepts in group 1, that
 * the caller fills with addDrug and setLifestyles. Child views show the drug's Name or the
 * concept's CpConceptName, and the last drug row can carry an extra add cell while setShowAddCell
 * is on. Group headers render the title as a clickable span; the lifestyle header also toggles
 * between add and edit buttons that report to the caller's click listener. selectionCount tracks
 * additions for hasRoomForMore.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.devspark.robototextview.RobotoTypefaces;
import com.valronor.elseviercp.text.ClickableTextSpan;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.InteractionSearch;
import com.valronor.elseviercp.pojo.LifestyleConceptMap;

import java.util.ArrayList;

/**
 * Provides data that will be bound to views in the 'drug and lifestyle' list
 */
public class DdiBuilderAdapter extends BaseExpandableListAdapter{
	
	Context context;
	ArrayList<String> groupTitles;
	/**
	 * Index 0 holds InteractionSearch and index 1 holds LifestyleConceptMap; getChildView casts by
	 * group index, so putting another type in either list throws ClassCastException.
	 */
	ArrayList<ArrayList<Object>> childItems;
	
	View.OnClickListener clickListener;
	
	/**
	 * Incremented for each new drug and for each non-empty lifestyle list passed to setLifestyles.
	 */
	int selectionCount = 0;
	
	private boolean showAddCell = false;
	
	public DdiBuilderAdapter(Context context, View.OnClickListener clickListener) {
		this.context = context;
		this.clickListener = clickListener;
		
		groupTitles = new ArrayList<String>();
		groupTitles.add(this.context.getString(R.string.ddi_header_drugs));
		groupTitles.add(this.context.getString(R.string.ddi_header_lifestyles));
		
		childItems = new ArrayList<ArrayList<Object>>();
		childItems.add(new ArrayList<Object>());
		childItems.add(new ArrayList<Object>());
	}
	
	public boolean removeChild(int groupPosition, int childPosition) {
		ArrayList<Object> group = childItems.get(groupPosition);
		// An index past the end leaves the list unchanged and returns false.
		if(group.size() > childPosition) {
			group.remove(childPosition);
			return true;
		}
		return false;
	}
	
	public ArrayList<Object> getDrugs() {
		return childItems.get(0);
	}
	
	public ArrayList<Object> getLifestyles() {
		return childItems.get(1);
	}
	
	
	public boolean hasRoomForMore() {
		// Stays true through five counted selections, so it only turns false once a sixth has been
		// counted.
		return selectionCount <= 5;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childItems.get(groupPosition).get(childPosition);
	}


	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		LayoutInflater infalInflater = (LayoutInflater) this.context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated fresh on every call, without a parent, so the add cell added below never
		// carries over to another row.
		View childView = infalInflater.inflate(R.layout.ddi_builder_drug_and_lifestyle_list_item, null);
		
		TextView name = (TextView)childView.findViewById(R.id.ddi_builder_drug_and_lifestyle_list_item_text);
		// Group 0 shows the drug's Name and group 1 the concept's CpConceptName; any other group
		// index gets empty text.
		name.setText(
				groupPosition == 0 ? ((InteractionSearch)getChild(groupPosition, childPosition)).Name : 
					groupPosition == 1 ? ((LifestyleConceptMap)getChild(groupPosition, childPosition)).CpConceptName : "");
		
		
		// The add cell is appended inside the last drug row only, and only while showAddCell is set.
		if(groupPosition == 0 && isLastChild && showAddCell && childView instanceof ViewGroup ) {
			View addCellView = infalInflater.inflate(R.layout.ddi_builder_add_drug_or_lifestyle_cell, null);
			((ViewGroup)childView).addView(addCellView);
		}
		
		return childView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childItems.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupTitles.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupTitles.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}


	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		LayoutInflater infalInflater = (LayoutInflater) this.context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view;
		if(groupPosition == 0) {
			view = infalInflater.inflate(R.layout.ddi_builder_drug_and_lifestyle_list_drug_group, null);
			TextView header = (TextView)view.findViewById(R.id.ddi_builder_drug_and_lifestyle_list_drug_header);

			SpannableString ss = new SpannableString((String)getGroup(groupPosition));


			ClickableTextSpan clickableSpanDrug = new ClickableTextSpan(context, RobotoTypefaces.TYPEFACE_ROBOTO_MEDIUM);
			// The clickable span covers the whole drug header title.
			ss.setSpan(clickableSpanDrug, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			header.setText(ss);
		} else {
			 view = infalInflater.inflate(R.layout.ddi_builder_drug_and_lifestyle_list_lifestyle_group, null);
			TextView header = (TextView)view.findViewById(R.id.ddi_builder_drug_and_lifestyle_list_lifestyle_header);

			// Title plus an "optional" suffix: the clickable span covers only the title's length
			// and the gray color covers the rest. Example: a 10-character title styles characters
			// 0–10 as clickable and from 10 to the end as gray.
			SpannableString ss = new SpannableString(getGroup(groupPosition) + context.getString(R.string.ddi_header_lifestyles_optional_suffix));

			ClickableTextSpan clickableSpanLifestyle = new ClickableTextSpan(context, RobotoTypefaces.TYPEFACE_ROBOTO_MEDIUM);
			ss.setSpan(clickableSpanLifestyle, 0, ((String)getGroup(groupPosition)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			ss.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.light_gray2)), ((String)getGroup(groupPosition)).length(), ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			header.setText(ss);
			
			ImageButton addButton = (ImageButton)view.findViewById(R.id.add_lifestyle_button);
			// Add and edit share one listener, so it has to tell them apart by the clicked view.
			addButton.setOnClickListener(clickListener);
			
			Button editButton = (Button)view.findViewById(R.id.edit_lifestyles_button);
			editButton.setOnClickListener(clickListener);
			// Exactly one of the two buttons is visible: add when no lifestyles are chosen, edit
			// otherwise.
			if(getChildrenCount(groupPosition) == 0) {
				editButton.setVisibility(View.GONE);
				addButton.setVisibility(View.VISIBLE);
			} else {
				addButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}


	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	public void addDrug(InteractionSearch drug) {
		// Relies on InteractionSearch equality; a drug already present is neither added again nor
		// counted.
		if(!childItems.get(0).contains(drug)) {
			childItems.get(0).add(drug);
			selectionCount++;
		}
	}
	
	public void setLifestyles(ArrayList<Object> lifestyleItems) {
		if(lifestyleItems.size() > 0) {
			selectionCount++;
		}
		// With only two groups, removing index 1 and appending puts the new list back at index 1;
		// the caller's list is stored as given, so later changes to it show in this adapter.
		childItems.remove(1);
		childItems.add(lifestyleItems);
	}
	
	public void clearAll() {
		for(ArrayList<Object> list: childItems) {
			list.clear();
		}
	}

	
	public void setShowAddCell(boolean shouldShowCell) {
		showAddCell = shouldShowCell;
		// Notifies the list so that the last drug row is rebuilt with or without the add cell.
		notifyDataSetChanged();
	}
}
