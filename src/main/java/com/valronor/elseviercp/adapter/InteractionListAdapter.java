/*
 * Backs an expandable list of drug interactions grouped by severity. Each inner list is one group
 * whose elements are InteractionBase items; the group header reads its severity label and ranking
 * from the first item, and each child row shows a clickable display name above its summary. Child
 * margins are chosen by position so the first and last rows of a group get outer margins and the
 * rows between are separated by a gap.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.devspark.robototextview.RobotoTypefaces;
import com.valronor.elseviercp.R;
import com.valronor.elseviercp.model.InteractionBase;

import com.valronor.elseviercp.text.ClickableTextSpan;

import java.util.ArrayList;
import java.util.Locale;

public class InteractionListAdapter extends BaseExpandableListAdapter {

	/**
	 * Every inner list must be non-empty, since the group label and colour come from element 0,
	 * and each element must be an InteractionBase.
	 */
	ArrayList<ArrayList<Object>> groupedItems;	
	Context context;
		
	public InteractionListAdapter(Context context, ArrayList<ArrayList<Object>> groupedObjects) {
		this.context = context;
		this.groupedItems = groupedObjects;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupedItems.get(groupPosition).get(childPosition);		
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are just positions within the group, consistent with hasStableIds returning
		// false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
				
        if (view == null) {
        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	view = inflater.inflate(R.layout.ddi_report_expandable_list_item, null);    	
        }
        
        // Params are rebuilt on each call, so a recycled view never keeps another row's margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        Resources r = context.getResources();
        // Both values are in pixels; at density 2.0, 14dp becomes 28px and 12dp becomes 24px.
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f, r.getDisplayMetrics());
        int gapPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12.0f, r.getDisplayMetrics());
        
        // First child: outer top margin and a gap below; last child: no top margin and outer
        // bottom margin; others: gap below only. A group with one child takes the first branch, so
        // its bottom gets the 12dp gap, not 14dp.
        if(childPosition == 0)
        	layoutParams.setMargins(marginPx, marginPx, marginPx, gapPx);
    	else if(isLastChild)
        	layoutParams.setMargins(marginPx, 0, marginPx, marginPx);
        else
        	layoutParams.setMargins(marginPx, 0, marginPx, gapPx);
        
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.interaction_inner_cell_wrapper);
        layout.setLayoutParams(layoutParams);
        
        TextView termsText = (TextView)view.findViewById(R.id.interaction_terms);
        TextView notesText = (TextView)view.findViewById(R.id.interaction_notes);
        
        InteractionBase item = (InteractionBase) getChild(groupPosition, childPosition);      
        
        SpannableString ss1 = new SpannableString(item.getDisplayName());
        // One span covers the whole name, drawn in Roboto Medium.
        ss1.setSpan(new ClickableTextSpan(context, RobotoTypefaces.TYPEFACE_ROBOTO_MEDIUM), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(ss1);
        notesText.setText(item.getSummary());
        
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupedItems.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return ((InteractionBase)groupedItems.get(groupPosition).get(0)).severityText;
	}

	@Override
	public int getGroupCount() {		
		return groupedItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {		
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View view, ViewGroup parent) {
        
        if (view == null) {
        	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	view = inflater.inflate(R.layout.ddi_report_expandable_list_group, null);    	
        }
        
        TextView severityText = (TextView)view.findViewById(R.id.interaction_severity);
        // getGroup returns the first item's severityText, shown upper-cased in the default locale.
        severityText.setText(((String)getGroup(groupPosition)).toUpperCase(Locale.getDefault()));
        
        TextView countText = (TextView)view.findViewById(R.id.interaction_count);
        countText.setText(Integer.toString(getChildrenCount(groupPosition)));
        
        InteractionBase item = (InteractionBase)groupedItems.get(groupPosition).get(0);
        // severityRanking must parse as an integer or parseInt throws NumberFormatException; ranks
        // 1 to 4 map to the severe, major, moderate and minor colours, anything else to white.
        int severity = Integer.parseInt(item.severityRanking);
        
        switch(severity){
        	case 1: view.setBackgroundResource(R.color.interaction_severe); break;
        	case 2: view.setBackgroundResource(R.color.interaction_major); break;
        	case 3: view.setBackgroundResource(R.color.interaction_moderate); break;
        	case 4: view.setBackgroundResource(R.color.interaction_minor); break;
        	default: view.setBackgroundResource(R.color.white_bg); break;
        }        
        
		return view;
	}

	@Override
	public boolean hasStableIds() {		
		// Ids are positions, so they shift whenever groups change.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Make all items clickable      
        return true;
	}
}
