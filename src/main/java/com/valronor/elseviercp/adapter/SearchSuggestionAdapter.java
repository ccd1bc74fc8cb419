/*
 * Lists search suggestions from a cursor, one product name per row, and gives the first
 * case-insensitive match of the current query an orange background. setQuery only stores the query
 * that later bindView calls highlight; it does not rebind any rows itself.
 */
package com.valronor.elseviercp.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valronor.elseviercp.R;

import java.util.Locale;

public class SearchSuggestionAdapter extends CursorAdapter{
	Context context;
	String query;

	public SearchSuggestionAdapter(Context context, Cursor c) {
		super(context, c, false);
		this.context=context;	
	}
	
	public void setQuery(String query){
		this.query=query;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView nameTextV = (TextView)view.findViewById(R.id.search_suggestion_item_text);
		
		// CursorAdapter has already moved its cursor to this row, and getCursor returns that same
		// cursor.
		Cursor src_cursor = getCursor ();
		String productNameString=src_cursor.getString(src_cursor.getColumnIndex("ProductName"));
		
		SpannableString str = new SpannableString(productNameString);
		if(query!=null && query.length()>0){
			int highlightColor=this.context.getResources().getColor(R.color.highlight_orange);
			BackgroundColorSpan highlight = new BackgroundColorSpan(highlightColor);
			
			// Both strings are lowercased with the default locale so the match ignores case; for
			// the name "Amoxicillin" and the query "cill", start is 5 and end is 9, which
			// highlights "cill".
			int start = productNameString.toLowerCase(Locale.getDefault()).indexOf(query.toLowerCase(Locale.getDefault()));
			if(start>=0){
			int end = start + query.length();
			str.setSpan(highlight, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		nameTextV.setText(str, TextView.BufferType.SPANNABLE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The stored context is cast, so the adapter must be built with an Activity.
		LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
		return inflater.inflate(R.layout.search_suggestion_item, null, false);
	}


}
