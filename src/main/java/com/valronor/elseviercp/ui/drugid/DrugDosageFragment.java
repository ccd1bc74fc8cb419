/*
 * Dosage page: the base grid filled with DrugDosage values through the plain filter adapter, using
 * the shared appearance grid layout.
 */
package com.valronor.elseviercp.ui.drugid;

import com.valronor.elseviercp.R;

public class DrugDosageFragment extends DrugAppearanceFragment {

    public DrugDosageFragment() {
        adapter = new DrugFilterAdapter(DrugDosage.values());
    }

    @Override
    public int getLayoutRes() {
        return R.layout.drug_appearance_grid_view;
    }
}
