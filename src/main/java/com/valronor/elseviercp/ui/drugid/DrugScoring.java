/*
 * Scoring filter values, each with the code returned by getCode, a title and an icon selector.
 * ALL_SCORING comes first with code "*", and the other codes are comma-separated lists of values.
 */
package com.valronor.elseviercp.ui.drugid;

import com.valronor.elseviercp.R;

public enum DrugScoring implements DrugFilterItem {
    ALL_SCORING("*", R.string.all, R.drawable.scoring_all_selector),
    SCORED("3,4,5", R.string.scored, R.drawable.tablet_icon_selector),
    UNSCORED("NULL,0,1,2", R.string.unscored, R.drawable.unscored_icon_selector);

    private String code;
    private int titleRes;
    private int imageRes;

    DrugScoring(String code, int titleRes, int imageRes) {
        this.code = code;
        this.titleRes = titleRes;
        this.imageRes = imageRes;
    }

    /**
     * Every constant reports the scoring tab as its category.
     */
    public DrugIdentifierTab getCategory() {
        return DrugIdentifierTab.SCORING;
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
