/*
 * Shows concept-name suggestions from a cursor, one row per concept, with the part matching the
 * current query given an orange background. The caller sets the query through setQuery before rows
 * are bound; newView inflates the row and bindView fills it from the ConceptName column.
 */
package com.valronor.elseviercp.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valronor.elseviercp.R;

import java.util.Locale;

public class ConceptSuggestionAdapter extends CursorAdapter {

	Context context;
	String query;
	
	/**
	 * The context is kept because both the highlight colour and the layout inflater come from it;
	 * newView casts it to Activity, so it must be one.
	 */
	public ConceptSuggestionAdapter(Context context, Cursor c) {
		super(context, c, false);
		
		this.context = context;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView suggestionText = (TextView)view.findViewById(R.id.search_suggestion_item_text);
		
        // CursorAdapter has already moved its own cursor to the row being bound, so reading from
        // getCursor gives the same row as the cursor argument.
        Cursor advancedCursor = this.getCursor();
        
        String conceptName = advancedCursor.getString(advancedCursor.getColumnIndex("ConceptName"));
        
        SpannableString matchingText = new SpannableString(conceptName);
		if(query != null && query.length() > 0) {
			BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(this.context.getResources().getColor(R.color.highlight_orange));
    		
			// Only the first case-insensitive match is highlighted: name "Aspirin" with query
			// "pir" gives start 2 and end 5, highlighting "pir".
			int start = conceptName.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
    		if(start >= 0) {
    			int end = start + query.length();
    			matchingText.setSpan(backgroundColorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		}
		}
		
		suggestionText.setText(matchingText, TextView.BufferType.SPANNABLE);        
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return ((Activity)this.context).getLayoutInflater().inflate(R.layout.search_suggestion_item, null, false);
	}
	
}
