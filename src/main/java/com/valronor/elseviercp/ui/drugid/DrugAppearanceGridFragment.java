/*
 * Fragment that pairs a DrugAppearanceAdapter, created in the constructor, with the grid layout
 * resource.
 */
package com.valronor.elseviercp.ui.drugid;

import com.valronor.elseviercp.R;

public class DrugAppearanceGridFragment extends DrugAppearanceFragment {

    public DrugAppearanceGridFragment() {
        adapter = new DrugAppearanceAdapter();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.drug_appearance_grid_view;
    }
}
