/*
 * Handles bottom navigation tab taps by swapping the fragment in the main container for the one
 * tagged for that tab. It reuses a fragment the manager already holds under that tag and creates
 * one only when none exists. It then syncs the bottom bar selection and asks the activity to check
 * which features the tab can use.
 */
package com.valronor.elseviercp.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.event.NavMenuClickedEvent;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.MainTab;
import com.valronor.elseviercp.ui.base.TopLevelFragment;
import com.valronor.elseviercp.ui.custom.BottomNav;

import org.greenrobot.eventbus.EventBus;

public class BottomNavListener implements BottomNav.OnNavItemSelectedListener {

    MainActivity activity;

    public BottomNavListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTabSelected(MainTab tab) {

        // Posts the event first, on every tap, before any transaction is built.
        EventBus.getDefault().post(new NavMenuClickedEvent());
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tab.tag);

        if (fragment == null) {
            fragment = Fragment.instantiate(activity, tab.tag);
            // Only a newly created fragment for a tab other than home is added to the back stack;
            // reused fragments and the home tab never are.
            if (!tab.equals(MainTab.HOME_TAB)) {
                transaction.addToBackStack(null);
            }
        }

        if (fragment instanceof TopLevelFragment) {
            ((TopLevelFragment) fragment).setHomeButtonEnabled(true);
        }

        transaction.replace(R.id.main_container, fragment, tab.tag);
        // Selects the bar item by looking up the index for the tag, before the commit runs.
        activity.bottomNav.selectTab(MainTab.indexOfTag(tab.tag));
        transaction.commitAllowingStateLoss();
        activity.checkFeatureAvailability(tab);
    }
}
