/*
 * Fixed set of the six bottom-navigation tabs. Each one pairs a position with its title, icon,
 * fragment tag and the database table its feature needs. Lookups go by position through fromIndex,
 * or by fragment tag through fromTag and indexOfTag.
 */
package com.valronor.elseviercp.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.adr.AdverseReactionsFragment;
import com.valronor.elseviercp.ui.drugid.DrugIdentifierFragment;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.interactions.InteractionsBuilderFragment;
import com.valronor.elseviercp.ui.search.SearchFragment;
import com.valronor.elseviercp.ui.settings.SettingsFragment;

/**
 * An enum representing the tabs available in the bottom nav bar.
 */
public enum MainTab {
    /**
     * A null tableName means the tab needs no table check; MainActivity.checkFeatureAvailability
     * returns early for Home and Settings.
     */
    HOME_TAB(0, R.string.home_tab_button, R.drawable.home_tab_image, HomeFragment.TAG, null),
    SEARCH_TAB(1, R.string.search_tab_button, R.drawable.search_tab_image, SearchFragment.CLASS_TAG, "MonographSearch"),
    INTERACTIONS_TAB(2, R.string.interactions_tab_button, R.drawable.interactions_tab_image, InteractionsBuilderFragment.CLASS_NAME, "DrugInteractionMapV2"),
    ADR_TAB(3, R.string.adverse_reactions_tab_button, R.drawable.adverse_reactions_tab_image, AdverseReactionsFragment.className, "MonographAdverseReaction"),
    DRUG_ID_TAB(4, R.string.drug_id_tab_button, R.drawable.drug_id_tab_image,  DrugIdentifierFragment.FRAGMENT_TAG, "DrugIdentification"),
    SETTINGS_TAB(5, R.string.settings_title, R.drawable.settings_tab_image, SettingsFragment.FRAGMENT_TAG , null);

    /**
     * Matches declaration order here, and is the value fromIndex maps back from.
     */
    public final int index;
    public final int titleRes;
    public final int iconRes;
    public final String tag;
    public final String tableName;

    MainTab(int index, int titleRes, int iconRes, String tag, String tableName) {
        this.index = index;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.tag = tag;
        this.tableName = tableName;
    }

    /**
     * Any index outside 0 to 5, such as -1 or 6, falls back to HOME_TAB instead of null.
     */
    public static MainTab fromIndex(int index) {
        switch (index) {
            case 0:  return HOME_TAB;
            case 1:  return SEARCH_TAB;
            case 2:  return INTERACTIONS_TAB;
            case 3:  return ADR_TAB;
            case 4:  return DRUG_ID_TAB;
            case 5:  return SETTINGS_TAB;
            default: return HOME_TAB;
        }
    }

    /**
     * Return the MainTab with the provided tag or null if none exists.
     */
    @Nullable
    public static MainTab fromTag(@NonNull String tag) {
        // Scans the tabs in declaration order, and the first tab whose tag equals the argument is
        // returned.
        for (MainTab tab : MainTab.values()) {
            if (tab.tag.equals(tag)) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Return the Index for the MainTab matching the provided tag.
     * @param tag The tag to check
     * @return Index of the matching tag, or -1 if none matched.
     */
    public static int indexOfTag(@NonNull String tag) {
        // Example: SettingsFragment.FRAGMENT_TAG resolves to SETTINGS_TAB, which gives 5.
        MainTab t = fromTag(tag);
        return t != null ? t.index : -1;
    }
}
