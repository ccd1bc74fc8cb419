/*
 * Drives screen changes in the main activity's container through the ScreenListener methods, and
 * picks the first screen from the stored tokens and whether the main database exists. Every path
 * ends in replaceFragment. That method commits with state loss allowed, moves the bottom nav
 * selection for top-level fragments, and asks the activity to check feature availability for the
 * tab matching the tag.
 */
package com.valronor.elseviercp.navigation;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.callbacks.ScreenListener;
import com.valronor.elseviercp.util.DownloadPolicy;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.MainTab;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.base.TopLevelFragment;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.login.LoginFragment;
import com.valronor.elseviercp.ui.settings.FirstTimeUserFragment;
import com.valronor.elseviercp.util.StorageUtils;

public class FragmentNavigator implements ScreenListener {

    private final MainActivity activity;

    public FragmentNavigator(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when strictly more than timeSpanInMills has passed since lastTimeInMills;
     * with last=0 and span=1000, now=1000 gives false and now=1001 gives true.
     */
    private boolean isExpired(long lastTimeInMills, long timeSpanInMills) {
        long curTime = System.currentTimeMillis();
        if (curTime - lastTimeInMills > timeSpanInMills)
            return true;
        return false;
    }

    public void routeToStartScreen() {

        String accessToken = PreferenceStore.getString(activity, "ACCESS_TOKEN_KEY");
        String refreshToken = PreferenceStore.getString(activity, "REFRESH_TOKEN_KEY");
        String rememberMeToken = PreferenceStore.getString(activity, "REMEMBER_ME_TOKEN");
        Long rememberMeTokenTime = PreferenceStore.getLong(activity, "REMEMBER_ME_TOKEN_TIME");

        // The remember-me token is treated as expired after 30 days
        if ((!TextUtils.isEmpty(rememberMeToken) && DownloadPolicy.isNetworkConnected(activity))
                || rememberMeTokenTime > 0 && isExpired(rememberMeTokenTime, 30L * 24L * 3600L * 1000L)
                ) {
            // Login is shown in two cases, since && binds tighter than ||: a remember-me token is
            // stored and a network is available, or a positive stored token time is more than 30
            // days (2,592,000,000 ms) old.
            replaceFragment(new LoginFragment(), LoginFragment.TAG, false);
        } else if (accessToken == null && refreshToken == null) {
            // With neither an access token nor a refresh token stored, login is shown; having
            // either one leads past login.
            replaceFragment(new LoginFragment(), LoginFragment.TAG, false);
        } else {
            // A user past login who lacks the main database goes to the first-time setup screen
            // instead of home.
            if (!StorageUtils.hasMainDatabase(activity)) {
                replaceFragment(new FirstTimeUserFragment(), FirstTimeUserFragment.TAG, false);
            } else {
                replaceFragment(new HomeFragment(), HomeFragment.TAG, false);
            }

        }


    }

    @Override
    public void selectItem(String tag, boolean shouldAddToBackStack) {
        Fragment currentFragment = activity.getSupportFragmentManager().findFragmentByTag(tag);

        // Reuses a fragment already registered under the tag; otherwise it creates one, treating
        // the tag as the fragment's class name.
        replaceFragment(currentFragment == null ? Fragment.instantiate(activity, tag) : currentFragment, tag, shouldAddToBackStack);
    }

    @Override
    public void selectItemWithArgs(String tag, boolean shouldAddToBackStack, Bundle args) {
        replaceFragment(Fragment.instantiate(activity, tag, args), tag, shouldAddToBackStack);
    }

    @Override
    public void showScreen(BaseFragment fragment, boolean shouldAddToBackstack) {
        // Passes a null tag, so this fragment cannot later be found by tag, and the tab lookups in
        // replaceFragment receive null.
        replaceFragment(fragment, null, shouldAddToBackstack);
    }

    private void replaceFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.main_container, fragment, tag);

        // A fragment that is already added is not pushed onto the back stack again.
        if (addToBackStack && !fragment.isAdded()) {
            transaction.addToBackStack(null);
        }

        if (fragment instanceof TopLevelFragment) {
            // Only top-level fragments move the bottom nav selection, using the index found for
            // their tag.
            activity.bottomNav.selectTab(MainTab.indexOfTag(tag));
        }

        transaction.commitAllowingStateLoss();
        activity.checkFeatureAvailability(MainTab.fromTag(tag));
    }

    @Override
    public void dismiss() {
        // Pops the latest back stack entry, undoing the last transaction that was added to the
        // stack.
        activity.getSupportFragmentManager().popBackStack();
    }
}
