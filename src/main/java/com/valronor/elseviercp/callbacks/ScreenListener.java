package com.valronor.elseviercp.callbacks;

import android.os.Bundle;

import com.valronor.elseviercp.ui.base.BaseFragment;

/**
 * Navigation callbacks. A screen arrives either as a built fragment or as a title for the
 * implementer to resolve, always with a back-stack flag.
 */
public interface ScreenListener {

    void showScreen(BaseFragment fragment, boolean addToBackstack);

    void selectItem(String title, boolean addToBackstack);
    void selectItemWithArgs(String title, boolean addToBackstack, Bundle args);

    void dismiss();
}
