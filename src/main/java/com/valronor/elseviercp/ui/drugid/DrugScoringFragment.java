/*
 * Scoring page: the base grid filled with DrugScoring values through the plain filter adapter,
 * using the shared appearance grid layout.
 */
package com.valronor.elseviercp.ui.drugid;

import com.valronor.elseviercp.R;

public class DrugScoringFragment extends DrugAppearanceFragment {

    public DrugScoringFragment() {
        adapter = new DrugFilterAdapter(DrugScoring.values());
    }

    @Override
    public int getLayoutRes() {
        return R.layout.drug_appearance_grid_view;
    }


}
