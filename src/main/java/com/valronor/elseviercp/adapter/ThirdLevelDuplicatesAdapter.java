/*
 * Binds suggestion rows the same way as the third-level rows, but into a duplicates layout. The
 * long product name is shown as the row title, while the manufacturer name is filled in and then
 * hidden. The products label appears only when GroupCount exceeds 1, and the NDC9 line only when
 * that column is non-empty.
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

public class ThirdLevelDuplicatesAdapter extends CursorAdapter{
	Context context;
	public ThirdLevelDuplicatesAdapter(Context context, Cursor c) {
		super(context, c, false);
		this.context=context;	
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		View productTextV = view.findViewById(R.id.search_suggestion_products_textview);
		
		if(productTextV !=null){
			// Defaults to 1, so a cursor without GroupCount keeps the label hidden; a count of 2
			// or more shows it.
			int group_count = 1;
			int groupCountIndex=cursor.getColumnIndex("GroupCount");
			if(-1!=groupCountIndex)
				group_count=cursor.getInt(groupCountIndex);
			if(group_count<=1)
				productTextV.setVisibility(View.GONE);
			else
				productTextV.setVisibility(View.VISIBLE);
		}
		
		TextView nameTextV_long = (TextView)view.findViewById(R.id.search_suggestion_item_name_long);
		
		TextView nameTextV = (TextView)view.findViewById(R.id.search_suggestion_item_name);
		Cursor src_cursor = getCursor ();
		// The manufacturer text is still set, even though the view is hidden right after.
		nameTextV.setText(src_cursor.getString(src_cursor.getColumnIndex("ManufacturerName")));
		nameTextV_long.setText(src_cursor.getString(src_cursor.getColumnIndex("ProductNameLong")));
		nameTextV.setVisibility(View.GONE);
		TextView typeTextV = (TextView)view.findViewById(R.id.search_suggestion_item_type);
		
		String ndc9=cursor.getString(cursor.getColumnIndex("NDC9"));
		// Both branches set visibility and text, so a recycled row never keeps the previous row's
		// NDC9.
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
		// Needs an Activity as the stored context for this cast.
		LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
		return inflater.inflate(R.layout.search_suggestion_item_third_level_duplicates, null, false);
	}

}
