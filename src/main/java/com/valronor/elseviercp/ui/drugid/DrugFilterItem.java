/*
 * Common shape of every filter value: its tab, its code, and its title and image resources.
 */
package com.valronor.elseviercp.ui.drugid;

public interface DrugFilterItem {

    DrugIdentifierTab getCategory();
    String getCode();
    int getTitleRes();
    int getImageRes();
}
