package com.valronor.elseviercp.ui.search.monograph;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.ui.base.BaseFragment;

/**
 * Base for monograph tabs. host is the parent fragment, cast to MonographContainerFragment, and
 * stays null when the fragment is not shown inside a container.
 */
public abstract class MonographFragment extends BaseFragment {
    protected MonographContainerFragment host;
    public abstract int getTabPosition();
    protected Monograph monograph;

    @Override
    public void onBackPressed() {
        // Back pops this fragment's own child back stack.
        getChildFragmentManager().popBackStack();
    }

    @Override
    protected void configureActionBar(ActionBar ab) {
    }

    @Override
    public void onCreate(Bundle b){
        super.onCreate(b);
        if(getParentFragment() instanceof MonographContainerFragment) {
            host = (MonographContainerFragment) getParentFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
