package com.valronor.elseviercp.callbacks;

import android.os.Bundle;

import com.valronor.elseviercp.ui.base.BaseFragment;

/**
 * Navigation callbacks. A screen arrives either as a built fragment or as a fragment tag for the
 * implementer to resolve, always with a back-stack flag.
 */
public interface ScreenListener {

    void showScreen(BaseFragment fragment, boolean addToBackstack);

    void selectItem(String tag, boolean addToBackstack);
    void selectItemWithArgs(String tag, boolean addToBackstack, Bundle args);

    void dismiss();
}
