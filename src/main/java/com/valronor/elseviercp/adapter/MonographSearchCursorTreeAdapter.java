/*
 * Renders expandable monograph search results from cursors handed to the CursorGroupAdapter base
 * class. Each header shows a group title and the group's full child count. Each child shows a name
 * and a colored monograph type. For groups flagged in childLimitFlags, the last child slot shows a
 * fixed show-all prompt with the adverse reactions text. Each row is tagged with the base class's
 * groupLoaderId or childLoaderId.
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

public class MonographSearchCursorTreeAdapter extends CursorGroupAdapter {
	LayoutInflater inflater;
	Context context;
	public MonographSearchCursorTreeAdapter( Cursor groupCursor, HashMap<String, Cursor> finalChildMap, Context context) {
		super(groupCursor,finalChildMap, context);
		this.context=context;	
		this.inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		// This branch never reads the child cursor, so its text is the same for every limited
		// group.
		if(childLimitFlags[groupPosition]&&isLastChild){//last child of a limited group is the show-all row
			
			// A recycled view is reused only if it is a show-all layout, since item and show-all
			// layouts share the child slot.
			View retView=(convertView!=null && convertView.findViewById(R.id.search_monograph_show_all_text) != null)?convertView:inflater.inflate(R.layout.search_monograph_show_all_item, null, false);
			TextView textview=(TextView)retView.findViewById(R.id.search_monograph_show_all_text);
			textview.setText(context.getString(R.string.adverse_reactions_show_all_reactions));
			retView.setId(groupLoaderId);//groupLoaderId means its not a child
			
			return retView;
		}
		View retView=(convertView!=null && convertView.findViewById(R.id.monograph_search_item_name) != null)?convertView:inflater.inflate(R.layout.search_monograph_search_item, null, false);
		TextView nameTextV = (TextView)retView.findViewById(R.id.monograph_search_item_name);
		TextView typeTextV = (TextView)retView.findViewById(R.id.monograph_search_item_type);
		
		// Fetched only for item rows; the cursor must already be positioned on this child's row.
		Cursor cursor = getChild(groupPosition, childPosition );
		
		retView.setId(childLoaderId);//childLoaderId means it is a child
		
		typeTextV.setVisibility(View.VISIBLE);
		nameTextV.setText(cursor.getString(cursor.getColumnIndex("Name")));

		// This value indexes monographTypeToString and must stay within its bounds; 0 gives orange
		// text and anything else gives blue.
		int monograph_type=cursor.getInt(cursor.getColumnIndex("MonographType"));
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
		// Group headers always use the same layout, so a non-null convertView is reused without
		// checking.
		if(retView==null)
			retView=inflater.inflate(R.layout.search_monograph_search_header_item, null);
		
		Cursor cursor=getGroup(groupPosition);
		
		TextView headerTextV=(TextView)retView.findViewById(R.id.monograph_search_header_item_text);
		String groupTitle=cursor.getString(cursor.getColumnIndex("group_title"));
		headerTextV.setText(groupTitle);
		
		TextView sectionTextV=(TextView)retView.findViewById(R.id.monograph_search_section_size);
		// Shows the full child count from the base class, not the number of rows currently drawn.
		sectionTextV.setText(String.valueOf(getFullChildrenCount(groupPosition)));
		
		return retView;
	}

}
