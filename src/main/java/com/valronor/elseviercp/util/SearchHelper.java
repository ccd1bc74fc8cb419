/*
 * Small helpers for the search screens. They map result table names to codes, open a monograph or
 * a product search through the fragment's navigator, and style a two-part text with one clickable
 * span per part.
 */
package com.valronor.elseviercp.util;

import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.search.SearchResultsFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographIndexFragment;

import java.util.HashMap;

import com.valronor.elseviercp.text.ClickableTextSpan;

public class SearchHelper {

	/**
	 * Shared map filled once when the class loads: Monograph 0, GsTermIndi 1, GsTermCont 2,
	 * GsTermAdve 3. SqlQueries ranks the same names 1 to 4.
	 */
	public final static HashMap<String, Integer> typeCodes = new HashMap<>();

	static {
		int i = 0;
		typeCodes.put("Monograph", i++);
		typeCodes.put("GsTermIndi", i++);
		typeCodes.put("GsTermCont", i++);
		typeCodes.put("GsTermAdve", i);
	}
	
	public static void openMonograph(BaseFragment fragment, Cursor cursor)
	{
		// The return value is ignored and only the first row is read, so the cursor must hold at
		// least one row.
		cursor.moveToFirst();
		Monograph monograph = new Monograph(cursor);

		Bundle args = new Bundle();
		// The monograph travels as a Serializable under "MonographKey" for MonographIndexFragment
		// to read.
		args.putSerializable("MonographKey", monograph);

		fragment.navigator.selectItemWithArgs(MonographIndexFragment.TAG, true, args);
	}

	public static void openProductSearch(BaseFragment fragment, Product product)
	{
		//load drugs products search fragment
		SearchResultsFragment searchResultsDrugsFragment = new SearchResultsFragment();
		Bundle searchBundle = new Bundle();
		// Search type 4, with the product's name as the query text.
		searchBundle.putInt("SEARCH_TYPE", 4);
		searchBundle.putString("QUERY_TEXT", product.ProductName);

		searchResultsDrugsFragment.setArguments(searchBundle);
		fragment.navigator.showScreen(searchResultsDrugsFragment, true);
	}

	public static void setSpannedText(TextView textView, String prefix, int prefixTypeface, String
			action, int actionTypeface)
	{
		String fullText = prefix  + action;
		SpannableString spannableString = new SpannableString(fullText);

		final int start = 0;
		final int end = prefix.length() - 1;

		// The first clickable span covers all of prefix. An empty prefix gets no span.
		if (prefix.length() > 0)
		{
			ClickableTextSpan textSpan = new ClickableTextSpan(textView.getContext(),
					prefixTypeface);
			spannableString.setSpan(textSpan, start, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);}

		// The action span starts right after the prefix. For example, "Tap " + "here" gives spans
		// [0,4) and [4,8). With an empty prefix, end is -1, so the action span starts at 0.
		final int startAction = end + 1;
		final int endAction = fullText.length();

		// An empty action leaves start and end equal, so no action span is added.
		if(endAction > startAction) {
			ClickableTextSpan textSpanAction = new ClickableTextSpan(textView.getContext(),
					actionTypeface);
			spannableString.setSpan(textSpanAction, startAction, endAction, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spannableString);
	}
}
