/*
 * Adapter for the color page. It draws position 0 as a text-only "all" cell and every other
 * position as a color swatch cell.
 */
package com.valronor.elseviercp.ui.drugid;

import android.view.View;
import android.view.ViewGroup;

public class DrugColorAdapter extends DrugFilterAdapter {

    public DrugColorAdapter() {
        super(DrugColor.values());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both kinds of cell share one view type. A recycled view is therefore reused only when it
        // is the kind this position needs; otherwise a new one is inflated.
        if (position == 0) {
            DrugAppearanceAllItemView itemView;
            if (convertView instanceof DrugAppearanceAllItemView) {
                itemView = (DrugAppearanceAllItemView)convertView;
            } else {
                itemView = DrugAppearanceAllItemView.inflate(parent);
            }
            itemView.setItem(getItem(position));
            return itemView;

        } else {
            DrugColorItemView itemView;
            if (convertView instanceof DrugColorItemView) {
                itemView = (DrugColorItemView) convertView;
            } else {
                itemView = DrugColorItemView.inflate(parent);
            }
            itemView.setItem(getItem(position));
            return itemView;
        }
    }

    @Override
    public DrugColor getItem(int position) {
        // The cast holds because the constructor passes DrugColor.values().
        return( DrugColor )items[position];
    }
}
