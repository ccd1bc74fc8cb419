/*
 * Callback for taps and long presses on an item by position.
 */
package com.valronor.elseviercp.ui.drugid;

import android.view.View;

public interface DrugAppearanceListener {
    void onItemClick(View view, int position);
    void onItemLongClick(View view, int position);
}
