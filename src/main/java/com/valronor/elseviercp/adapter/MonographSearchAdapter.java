/*
 * Renders a grouped monograph search: group headers with a title and result count, and child rows
 * read from per-group cursors held by CursorGroupAdapter. For a group whose childLimitFlags entry
 * is set, the last child slot becomes a show-all row instead of a result. Rows in the monographs
 * group also show the monograph type, coloured by type.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.pojo.MonographSearchObject;

import java.util.HashMap;

public class MonographSearchAdapter extends CursorGroupAdapter {

	Context context;
	LayoutInflater inflator;
	
	public MonographSearchAdapter(Cursor c, HashMap<String, Cursor> childrenCursors, Context context)  {
		super(c, childrenCursors, context);
		
		this.context = context;
		// The inflater is fetched once and reused by both view methods.
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override  
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, 
			View convertView, ViewGroup parent) {          
		
		View view;
		
		Cursor sectionCursor = getChild(groupPosition, childPosition);
		
		// Moves the shared group cursor to this group to read its title, so the cursor's position
		// changes as a side effect.
		Cursor parentCursor = this.getCursor();
		parentCursor.moveToPosition(groupPosition);
		
		String groupTitle = parentCursor.getString(parentCursor.getColumnIndex("group_title"));
		
		// A show-all row is marked with groupLoaderId and a normal row with childLoaderId, so the
		// two kinds can be told apart by view id.
		if(this.childLimitFlags[groupPosition] && isLastChild) {
			view = inflator.inflate(R.layout.search_monograph_show_all_item, null);
			TextView itemText = (TextView)view.findViewById(R.id.search_monograph_show_all_text);
			itemText.setText(context.getString(R.string.show_all_prefix) + groupTitle);
			view.setId(groupLoaderId);
		}
		else {
			view = inflator.inflate(R.layout.search_monograph_search_item, null);
			
			TextView monographSearchItem = (TextView)view.findViewById(R.id.monograph_search_item_name);
			TextView monographTypeItem = (TextView) view.findViewById(R.id.monograph_search_item_type);
			
			view.setId(childLoaderId);
			
			// The group title is compared case-insensitively with the monographs group title
			// string.
			if(groupTitle.equalsIgnoreCase(context.getString(R.string.monograph_grouptitle_monographs))) {			
				monographTypeItem.setVisibility(View.VISIBLE);
				
				MonographSearchObject monographSearchObject = new MonographSearchObject();
				monographSearchObject.MonographType = sectionCursor.getString(sectionCursor.getColumnIndex("MonographType"));
				
				// MonographType must be an integer and a valid index into
				// Monograph.monographTypeToString; type 0 is shown in orange, every other type in
				// blue.
				int type = Integer.parseInt(monographSearchObject.MonographType);
				String typeName = Monograph.monographTypeToString[type];	 	
				monographTypeItem.setText(typeName);
				
				if(type == 0)
					monographTypeItem.setTextColor(context.getResources().getColor(R.color.els_orange));
				else
					monographTypeItem.setTextColor(context.getResources().getColor(R.color.els_blue));
				
				monographSearchItem.setText(sectionCursor.getString(sectionCursor.getColumnIndex("Name")));
			}
			else{				
				monographTypeItem.setVisibility(View.GONE);			
				monographSearchItem.setText(sectionCursor.getString(sectionCursor.getColumnIndex("Name")));				
			}
		}
		
		return view;
	}
	
	@Override  
	public View getGroupView(int groupPosition, boolean isExpanded, 
			View convertView, ViewGroup parent) {

		View view;
		if(convertView == null)
			view = inflator.inflate(R.layout.search_monograph_search_header_item, null);
		else
			view = convertView;
		
		Cursor headerCursor = getGroup(groupPosition);
		
		TextView headerText = (TextView)view.findViewById(R.id.monograph_search_header_item_text);		
		headerText.setText(headerCursor.getString(headerCursor.getColumnIndex("group_title")));
		
		TextView sectionSize = (TextView)view.findViewById(R.id.monograph_search_section_size);		
		// The header count comes from getFullChildrenCount, not getChildrenCount.
		sectionSize.setText(Integer.toString(getFullChildrenCount(groupPosition)));
		
		return view;
	}	
}
