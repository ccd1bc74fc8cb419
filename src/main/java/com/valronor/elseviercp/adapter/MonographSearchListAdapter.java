/*
 * Fills a list of search results grouped under header rows, where each item's layoutResourceId
 * picks the layout, the recycling type and the branch that binds it. Header rows show a type label
 * looked up from tableNameToTypeMap and the section's size. Result rows show a coloured type label
 * and the name, with the current query highlighted. getView reads query each time it binds a row,
 * so a new query only shows on rows bound after setQuery.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.MonographSearchObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for a mixed list of header and result rows. Each object carries its own
 * layoutResourceId, which picks both the layout to inflate and the switch branch.
 */
public class MonographSearchListAdapter extends ArrayAdapter<MonographSearchObject> {
	
	/**
	 * Used to get the inflater and to look up colours while binding rows.
	 */
	private Context context;
	/**
	 * Null until setQuery is called; getView reads it to decide what to highlight.
	 */
	String query;
	public MonographSearchListAdapter(Context context, int textViewResourceId,
			ArrayList<MonographSearchObject> objects) {
		// Rows are inflated from each item's own layoutResourceId, not from textViewResourceId.
		super(context, textViewResourceId, objects);
		this.context=context;
	}

	public void setQuery(String query){
		this.query=query;
	}

	// Header and result rows use different layouts, so each is recycled only for its own kind.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The header layout maps to 1 and every other layout to 0; both values must stay below
		// getViewTypeCount's 2.
		return getItem(position).layoutResourceId == R.layout.search_monograph_search_header_item ? 1 : 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		MonographSearchObject item=getItem(position);
		// A recycled view is reused without re-inflating, because getItemViewType makes sure it
		// has the same layout as this item. It is inflated with a null parent, so it does not get
		// the layout params of its XML root.
		if(view==null){
			LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view=inflater.inflate(item.layoutResourceId, null);
		}
		
		// An item whose layout is neither of these two gets its inflated view back unfilled.
		switch (item.layoutResourceId) {
		case R.layout.search_monograph_search_header_item:
			
			// This lookup only feeds the log line; the header text repeats it. A TableName missing
			// from the map gives a null lookup.
			String tableName=MonographSearchObject.tableNameToTypeMap.get(item.TableName);
			com.valronor.elseviercp.util.log.Logger.log("Monograph searac -> "+item.TableName + "  give -> "+tableName);
			TextView headerTextV=(TextView)view.findViewById(R.id.monograph_search_header_item_text);
			headerTextV.setText(MonographSearchObject.tableNameToTypeMap.get(item.TableName));
			
			TextView sectionTextV=(TextView)view.findViewById(R.id.monograph_search_section_size);
			// The count is shown as plain decimal text, e.g. 12 becomes "12".
			sectionTextV.setText(Integer.toString(item.sectionSize));
			break;

		case R.layout.search_monograph_search_item:
			TextView typeTextV = (TextView)view.findViewById(R.id.monograph_search_item_type);
			// A recycled row may come from a saved typed query, whose label was hidden.
			typeTextV.setVisibility(View.VISIBLE);
			// GONE takes the label out of the layout, so the name moves into its space.
			if( item.TableName==null){
				typeTextV.setVisibility(View.GONE);
			}else
			if(item.TableName.equals("Monograph")){
				
				// MonographType is held as a string. It must parse to an int that indexes
				// monographTypeToString, or this line throws.
				int monograph_type=Integer.parseInt(item.MonographType);
				
				// For example, MonographType "0" shows monographTypeToString[0] in orange, and "1"
				// shows entry 1 in blue.
				typeTextV.setText(MonographSearchObject.monographTypeToString[monograph_type]);
				
				// Type 0 is shown in orange, every other type in blue.
				if(monograph_type==0)
					typeTextV.setTextColor(context.getResources().getColor(R.color.els_orange));
				else 
					typeTextV.setTextColor(context.getResources().getColor(R.color.els_blue));
				
			}else{
				// Other tables get their label from the shared map, in gray.
				typeTextV.setText(MonographSearchObject.tableNameToTypeMap.get(item.TableName));
				typeTextV.setTextColor(context.getResources().getColor(R.color.mid_gray2));
			}
			TextView nameTextV = (TextView)view.findViewById(R.id.monograph_search_item_name);
			
			String nameTextString=item.Name;
			
			SpannableString str = new SpannableString(nameTextString);
			// Only the first case-insensitive match of the query is highlighted. A null or empty
			// query leaves the name plain. For example, query "asp" in "Aspirin" spans 0 to 3.
			if(query!=null && query.length()>0){
				int highlightColor=context.getResources().getColor(R.color.highlight_orange);
				BackgroundColorSpan highlight = new BackgroundColorSpan(highlightColor);
				
				// Both strings are lowercased in the default locale, and the index found in the
				// lowercased name is then used to place the span on the original name.
				int start = nameTextString.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
				if(start>=0){
				// For example, query "pir" in "Aspirin" gives start 2 and end 5, which covers
				// "pir".
				int end = start + query.length();
				str.setSpan(highlight, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			
			// BufferType.SPANNABLE keeps the highlight span with the text.
			nameTextV.setText(str, TextView.BufferType.SPANNABLE);
			break;
		}
		
		return view;
	}
	
}
