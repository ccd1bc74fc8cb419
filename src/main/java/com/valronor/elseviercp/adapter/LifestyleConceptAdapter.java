/*
 * Lists lifestyle concepts, each row a name with a checkbox, ticked and coloured orange when the
 * name appears in selectedNames.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.LifestyleConceptMap;

import java.util.ArrayList;

public class LifestyleConceptAdapter extends ArrayAdapter<LifestyleConceptMap> {

	Context context;	
	ArrayList<String> selectedNames;
	
	public LifestyleConceptAdapter(Context context, ArrayList<LifestyleConceptMap> objects, ArrayList<String> selectedNames) {
		// Resource 0 is passed because getView inflates its own layout.
		super(context, 0, objects);		
		
		// The caller's list is kept as is, not copied, so names it adds or removes show on the
		// next getView.
		this.selectedNames = selectedNames;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.ddi_lifestyle_item, null, false);
		}
		
		TextView nameText = (TextView)view.findViewById(R.id.lifestyle_item_text);
        
        LifestyleConceptMap item = getItem(position);
        String name = item.CpConceptName;
        nameText.setText(name);
        
        CheckBox checkbox = (CheckBox)view.findViewById(R.id.lifestyle_item_checkbox);
        // Both branches set the checkbox and the colour, because a recycled view may still carry
        // the other state; matching is by exact name.
        if(selectedNames.contains(name)) {
        	checkbox.setChecked(true);
        	nameText.setTextColor(context.getResources().getColor(R.color.els_orange));
        }
        else {
        	nameText.setTextColor(context.getResources().getColor(R.color.dark_gray3));
        	checkbox.setChecked(false);
        }		
		
		return view;
	}
}
