/*
 * Color filter values. Each constant carries a code returned by getCode, a title string, a swatch
 * color and a flag that picks contrasting decorations. ALL_COLORS comes first, with code "*" and
 * no swatch color, and DrugColorAdapter relies on index 0 being that entry.
 */
package com.valronor.elseviercp.ui.drugid;

import com.valronor.elseviercp.R;

public enum DrugColor implements DrugFilterItem {
    ALL_COLORS ("*", R.string.all_colors, 0, false),
    BLACK ("C48323", R.string.black, R.color.drug_id_black, true),
    BLUE ("C48333", R.string.blue, R.color.drug_id_blue, true),
    BROWN ("C48332",R.string.brown,R.color.drug_id_brown, true),
    GRAY("C48324", R.string.gray, R.color.drug_id_gray, true),
    GREEN ("C48329", R.string.green, R.color.drug_id_green, true),
    ORANGE ("C48331",R.string.orange,R.color.drug_id_orange, true),
    PINK ("C48328", R.string.pink, R.color.drug_id_pink, true),
    PURPLE ("C48327",R.string.purple,R.color.drug_id_purple, true),
    RED("C48326", R.string.red,R.color.drug_id_red, true),
    TURQUOISE ("C48334", R.string.turquoise,R.color.drug_id_turquoise, true),
    WHITE("C48325", R.string.white,R.color.drug_id_white, false),
    YELLOW ("C48330", R.string.yellow,R.color.drug_id_yellow, true);

    private String code;
    private int titleRes;
    private int colorRes;
    private boolean light;

    DrugColor(String code, int titleRes, int colorRes, boolean light) {
        this.code = code;
        this.titleRes = titleRes;
        this.colorRes = colorRes;
        this.light = light;
    }

    public DrugIdentifierTab getCategory() {
        return DrugIdentifierTab.COLOR;
    }

    public String getCode() {
        return code;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /**
     * Constants with the flag set get the white check selector; this covers every color except
     * ALL_COLORS and WHITE. Those two get the gray selector.
     */
    public int getImageRes() {
        if (light) {
            return R.drawable.color_selected_check_white_selector;
        } else {
            return R.drawable.color_selected_check_gray_selector;
        }
    }

    public int getColorRes() {
        return colorRes;
    }


    /**
     * Gives the title's text color, chosen by the same flag: light_gray1 when the flag is set and
     * dark_gray2 otherwise. For example, BLACK gets light_gray1 and WHITE gets dark_gray2.
     */
    public int getCheckColorRes() {
        if (light) {
            return R.color.light_gray1;
        } else {
            return R.color.dark_gray2;
        }
    }
}
