/*
 * Fixed set of pill shapes offered as drug identifier filters, each carrying a lookup code, a
 * title string and a selector drawable, and each reporting the SHAPE tab as its category.
 * Declaration order is the order values() returns, which DrugAppearanceAdapter passes to its
 * superclass, so ALL_SHAPES comes first and OTHER last.
 */
package com.valronor.elseviercp.ui.drugid;

import com.valronor.elseviercp.R;

public enum DrugShape implements DrugFilterItem {
    /**
     * ALL_SHAPES uses the wildcard code "*" and icon resource 0 instead of a drawable, so
     * getImageRes returns 0 for it.
     */
    ALL_SHAPES( "*",        R.string.all_shapes, 0 ),
    BULLET(     "C48335",   R.string.bullet,    R.drawable.shape_bullet_selector ),
    CAPSULE(    "C48336",   R.string.capsule,   R.drawable.shape_capsule_selector ),
    CLOVER(     "C48337",   R.string.clover,    R.drawable.shape_clover_selector ),
    DIAMOND(    "C48338",   R.string.diamond,   R.drawable.shape_diamond_selector ),
    DOUBLE_CIRCLE(  "C48339",   R.string.double_circle, R.drawable.shape_doublecircle_selector ),
    HEPTAGON(   "C48342",   R.string.heptagon,  R.drawable.shape_heptagon_selector ),
    HEXAGON(    "C48343",   R.string.hexagon,   R.drawable.shape_hexagon_selector ),
    OCTAGON(    "C48344",   R.string.octagon,   R.drawable.shape_octagon_selector ),
    OVAL(       "C48345",   R.string.oval,      R.drawable.shape_oval_selector ),
    PENTAGON(   "C48346",   R.string.pentagon,  R.drawable.shape_pentagon_selector ),
    RECTANGLE(  "C48347",   R.string.rectangle, R.drawable.shape_rectangle_selector ),
    ROUND(      "C48348",   R.string.round,     R.drawable.shape_round_selector ),
    SEMI_CIRCLE("C48349",   R.string.semi_circle, R.drawable.shape_semi_circle_selector ),
    SQUARE(     "C48350",   R.string.square,    R.drawable.shape_square_selector ),
    TEAR(       "C48351",   R.string.tear,      R.drawable.shape_tear_selector ),
    TRAPEZOID(  "C48352",   R.string.trapezoid, R.drawable.shape_trapezoid_selector ),
    TRIANGLE(   "C48353",   R.string.triangle,  R.drawable.shape_triangle_selector ),
    /**
     * OTHER is declared last, so it is the last value and the last shape cell.
     */
    OTHER(      "C48340",   R.string.other,     R.drawable.shape_other_selector );

    /**
     * Set once in the constructor and only read afterwards by the getters.
     */
    private String code;
    private int nameRes;
    private int iconRes;

    DrugShape(final String code, final int nameRes, final int iconRes ) {
        this.code = code;
        this.nameRes = nameRes;
        this.iconRes = iconRes;
    }

    @Override
    public DrugIdentifierTab getCategory() {
        return DrugIdentifierTab.SHAPE;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public int getTitleRes() {
        return nameRes;
    }

    @Override
    public int getImageRes() {
        return iconRes;
    }
}
