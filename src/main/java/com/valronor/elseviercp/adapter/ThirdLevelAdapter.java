/*
 * Binds cursor rows for a further suggestion level. Each row shows ManufacturerName, shows an NDC9
 * line only when one is present, and shows a products label only when GroupCount is above 1.
 */
package com.valronor.elseviercp.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valronor.elseviercp.R;

public class ThirdLevelAdapter extends CursorAdapter{
	Context context;
	public ThirdLevelAdapter(Context context, Cursor c) {
		super(context, c, false);
		this.context=context;	
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		View productTextV = view.findViewById(R.id.search_suggestion_products_textview);
		
		// Only layouts that contain the products label take part in this check.
		if(productTextV !=null){
			int group_count = 1;
			// GroupCount is optional; without the column the count stays 1 and the label is
			// hidden, while a count of 3, for example, shows it.
			int groupCountIndex=cursor.getColumnIndex("GroupCount");
			if(-1!=groupCountIndex)
				group_count=cursor.getInt(groupCountIndex);
			if(group_count<=1)
				productTextV.setVisibility(View.GONE);
			else
				productTextV.setVisibility(View.VISIBLE);
		}
		
		TextView nameTextV = (TextView)view.findViewById(R.id.search_suggestion_item_name);
		Cursor src_cursor = getCursor ();
		nameTextV.setText(src_cursor.getString(src_cursor.getColumnIndex("ManufacturerName")));
		
		TextView typeTextV = (TextView)view.findViewById(R.id.search_suggestion_item_type);
		
		String ndc9=cursor.getString(cursor.getColumnIndex("NDC9"));
		// A null or empty NDC9 hides the line and clears its text; both branches set visibility
		// because views are recycled between rows.
		if(ndc9!=null&&ndc9.length()>0){
			typeTextV.setVisibility(View.VISIBLE);
			typeTextV.setText(ndc9);
		}	
		else{
			typeTextV.setVisibility(View.GONE);
			typeTextV.setText("");
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The stored context is cast to Activity, so one must be passed in.
		LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
		return inflater.inflate(R.layout.search_suggestion_item_third_level, null, false);
	}

}
