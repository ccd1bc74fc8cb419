/*
 * Renders expandable indication search results from cursors handed to the CursorGroupAdapter base
 * class. Headers show a group title and a child count, and child rows show a name and a colored
 * type label. The base class also supplies childLimitFlags, getFullChildrenCount and the loader
 * ids set on each row. When a group's limit flag is set, its last slot shows an on-label or
 * off-label show-all prompt instead of an item.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.MonographSearchObject;

import java.util.HashMap;

public class IndicationsCursorTreeAdapter extends CursorGroupAdapter{

	LayoutInflater inflater;
	Context context;
	public IndicationsCursorTreeAdapter(Cursor groupCursor,
			HashMap<String, Cursor> finalChildMap, Context context) {
		super(groupCursor, finalChildMap, context);
		this.context=context;
		// Fetched once and shared by child and header inflation.
		this.inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// getChild's cursor is read with no move, so it must already sit on this child's row.
		Cursor child = getChild(groupPosition, childPosition);
		
		if(childLimitFlags[groupPosition]&&isLastChild){//last child of a limited group is the show-all row
			
			// Both child layouts share the child slot, so a recycled view is kept only if it holds
			// the show-all text view; otherwise a fresh show-all layout is inflated.
			View retView=(convertView!=null && convertView.findViewById(R.id.search_monograph_show_all_text) != null)?convertView:inflater.inflate(R.layout.search_monograph_show_all_item, null, false);
			TextView textview=(TextView)retView.findViewById(R.id.search_monograph_show_all_text);
			
			
			// An IsOffLabel value of 0 means on-label, so the prompt matches the kind of row at
			// the end of the group; any nonzero value gives the off-label text.
			boolean isOnLabel=child.getInt(child.getColumnIndex("IsOffLabel"))==0;
			
			if(isOnLabel)
				textview.setText(context.getString(R.string.indication_show_all_on_label));
			else
				textview.setText(context.getString(R.string.indication_show_all_off_label));
			retView.setId(groupLoaderId);//groupLoaderId means its not a child
			return retView;
		}
		View retView=(convertView!=null && convertView.findViewById(R.id.monograph_search_item_name) != null)?convertView:inflater.inflate(R.layout.search_monograph_search_item, null, false);
		TextView nameTextV = (TextView)retView.findViewById(R.id.monograph_search_item_name);
		TextView typeTextV = (TextView)retView.findViewById(R.id.monograph_search_item_type);
		
		retView.setId(childLoaderId);//childLoaderId means it is a child
		
		typeTextV.setVisibility(View.VISIBLE);
		nameTextV.setText(child.getString(child.getColumnIndex("Name")));

		// Used as an index into monographTypeToString, so it must stay within that array; 0 is
		// drawn orange and any other value blue.
		int monograph_type=child.getInt(child.getColumnIndex("MonographType"));
		typeTextV.setText(MonographSearchObject.monographTypeToString[monograph_type]);
		
		if(monograph_type==0)
			typeTextV.setTextColor(context.getResources().getColor(R.color.els_orange));
		else 
			typeTextV.setTextColor(context.getResources().getColor(R.color.els_blue));
		return retView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View retView=convertView;
		// One header layout serves every group, so any recycled header is reused unchanged.
		if(retView==null)	
			retView=inflater.inflate(R.layout.search_monograph_search_header_item, null);
		
		Cursor cursor=getGroup(groupPosition);
		
		TextView headerTextV=(TextView)retView.findViewById(R.id.monograph_search_header_item_text);
		String groupTitle=cursor.getString(cursor.getColumnIndex("group_title"));
		headerTextV.setText(groupTitle);
		
		TextView sectionTextV=(TextView)retView.findViewById(R.id.monograph_search_section_size);
		// The number is the group's full child count from the base class, not the count of rows
		// drawn.
		sectionTextV.setText(String.valueOf(getFullChildrenCount(groupPosition)));
		
		return retView;
	}
	
}
