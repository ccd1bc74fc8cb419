/*
 * Turns the DrugShape values into filter cells: position 0 gets its own all-items view and every
 * other position the regular item view, each reused from convertView only when it already has the
 * matching type.
 */
package com.valronor.elseviercp.ui.drugid;

import android.view.View;
import android.view.ViewGroup;

public class DrugAppearanceAdapter extends DrugFilterAdapter {

    public DrugAppearanceAdapter() { super(DrugShape.values()); }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if( position == 0 ) {
            DrugAppearanceAllItemView itemView;
            // A recycled regular cell can arrive here, so the type check stops it being cast to
            // the wrong class.
            if( convertView instanceof DrugAppearanceAllItemView ) {
                itemView = (DrugAppearanceAllItemView)convertView;
            } else {
                itemView = DrugAppearanceAllItemView.inflate(parent);
            }

            itemView.setItem(getItem(position));
            return itemView;
        }

        DrugAppearanceItemView itemView;
        if( convertView instanceof DrugAppearanceItemView ) {
            itemView = (DrugAppearanceItemView)convertView;
        } else {
            itemView = DrugAppearanceItemView.inflate(parent);
        }

        itemView.setItem( getItem( position ) );
        return itemView;
    }
}
