/*
 * Tabs of the drug appearance pager, each with its title string. TABS fixes their order so that a
 * page index maps to a tab, and reordering the constants changes which page newInstance builds for
 * each index.
 */
package com.valronor.elseviercp.ui.drugid;

import com.valronor.elseviercp.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum DrugIdentifierTab {
    SHAPE(R.string.drug_id_tab_shape),
    COLOR(R.string.drug_id_tab_color),
    DOSAGE(R.string.drug_id_tab_dosage),
    SCORING(R.string.drug_id_tab_scoring);

    public static final List<DrugIdentifierTab> TABS = Collections.unmodifiableList(Arrays.asList(DrugIdentifierTab.values()));

    private int titleRes;

    DrugIdentifierTab(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
