/*
 * Plain adapter over a fixed array of filter items. It draws each item as an icon-and-title cell
 * whose id is its position.
 */
package com.valronor.elseviercp.ui.drugid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class DrugFilterAdapter extends BaseAdapter {

    protected DrugFilterItem[] items;

    public DrugFilterAdapter(DrugFilterItem[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public DrugFilterItem getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are cast to item cells. Adapters that mix kinds of cell, such as the
        // color adapter, override this method.
        DrugAppearanceItemView itemView = (DrugAppearanceItemView) convertView;
        if (itemView == null) {
            itemView = DrugAppearanceItemView.inflate(parent);
        }
        itemView.setItem(getItem(position));
        return itemView;
    }
}
