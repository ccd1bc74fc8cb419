/*
 * Dosage-form filter values, each with the code returned by getCode, a title and an icon selector.
 * ALL_DOSAGES comes first, so the base fragment's position 0 is the "all" entry.
 */
package com.valronor.elseviercp.ui.drugid;

import com.valronor.elseviercp.R;

public enum DrugDosage implements DrugFilterItem {
    ALL_DOSAGES("0", R.string.all, R.drawable.dosage_all_selector),
    TABLETS("1", R.string.tablets, R.drawable.tablet_icon_selector),
    CAPSULES("2", R.string.capsules, R.drawable.capsule_icon_selector);

    private String code;
    private int titleRes;
    private int imageRes;

    DrugDosage(String code, int titleRes, int imageRes) {
        this.code = code;
        this.titleRes = titleRes;
        this.imageRes = imageRes;
    }

    /**
     * Every constant reports the dosage tab as its category.
     */
    public DrugIdentifierTab getCategory() {
        return DrugIdentifierTab.DOSAGE;
    }


    public String getCode() {
        return code;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getImageRes() {
        return imageRes;
    }
}
