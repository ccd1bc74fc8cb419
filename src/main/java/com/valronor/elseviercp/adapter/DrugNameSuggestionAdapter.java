/*
 * Shows drug-name suggestions from a cursor with the part matching the current query in bold.
 * setQuery supplies the query, newView inflates the row and bindView reads the Name column from
 * the cursor CursorAdapter passes in, already moved to the row.
 */
package com.valronor.elseviercp.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valronor.elseviercp.R;

import java.util.Locale;

public class DrugNameSuggestionAdapter extends CursorAdapter {

	Context context;
	String query;
	
	/**
	 * newView casts this context to Activity, so an Activity must be passed.
	 */
	public DrugNameSuggestionAdapter(Context context, Cursor c) {
		super(context, c, false);
		
		this.context = context;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView suggestionText = (TextView)view.findViewById(R.id.ddi_suggestion_item_text);
		
        String name = cursor.getString(cursor.getColumnIndex("Name"));
        
        SpannableString matchingText = new SpannableString(name);
		// A null or empty query leaves the name unstyled.
		if(query != null && query.length() > 0) {
			
			StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
    		
			// Only the first case-insensitive match is bolded: "Warfarin" with query "FAR" gives
			// start 3 and end 6, bolding "far".
			int start = name.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
    		if(start >= 0) {
    			int end = start + query.length();
    			matchingText.setSpan(boldStyle, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		}
		}
		
		suggestionText.setText(matchingText, TextView.BufferType.SPANNABLE);        
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return ((Activity)this.context).getLayoutInflater().inflate(R.layout.ddi_suggestion_item, null, false);
	}
	
}
