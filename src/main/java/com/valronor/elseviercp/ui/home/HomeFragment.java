/*
 * Inflates the home layout, binds its five buttons through ButterKnife and, on each click, logs an
 * analytics event before asking the navigator to open the matching screen. Binding happens in
 * onCreateView and is released in onDestroyView, so the Unbinder field is only valid between those
 * two calls. Each time the fragment resumes it pops the back stack down to and including its own
 * entry, so returning home leaves no feature screens stacked behind it.
 */
package com.valronor.elseviercp.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.ui.adr.AdverseReactionsFragment;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.drugid.DrugIdentifierFragment;
import com.valronor.elseviercp.ui.interactions.InteractionsBuilderFragment;
import com.valronor.elseviercp.ui.search.SearchFragment;
import com.valronor.elseviercp.ui.settings.SettingsFragment;

/**
 * Landing screen. It hides the action bar, navigation and bottom bar, and each button leads to one
 * feature screen.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Uses the fully qualified class name as the back stack name popped in onResume.
     */
    public static final String TAG = HomeFragment.class.getName();

    /**
     * Holds the ButterKnife binding from onCreateView; null before the first view is created.
     */
    private Unbinder unbinder;

    @Override
    public boolean showsNavigation() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Screen tracking runs on every view creation, including when the view is rebuilt after
        // returning from the back stack.
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Home));
        setBottomNavVisible(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the click listeners so a destroyed view no longer calls back into this fragment.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If no back stack entry carries TAG, nothing is popped.
        getActivity().getSupportFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public boolean hidesActionBar() {
        return true;
    }

    @Override
    public void refreshActionBar() {
        updateActionBarSilently();
    }

    public void onSearchClick() {
        // Every home button logs under the same category with a null label and -1L, then
        // navigates. All five pass false to selectItem.
        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_home),
                getString(R.string.ga_action_search), null, -1L);
        navigator.selectItem(SearchFragment.CLASS_TAG, false);
    }

    public void onInteractionsClick() {
        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_home),
                getString(R.string.ga_action_ddi), null, -1L);
        navigator.selectItem(InteractionsBuilderFragment.CLASS_NAME, false);
    }

    public void onAdrClick() {
        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_home),
                getString(R.string.ga_action_adr), null, -1L);
        navigator.selectItem(AdverseReactionsFragment.className, false);
    }

    public void onDrugIdClick() {
        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_home),
                getString(R.string.ga_action_drug_id), null, -1L);
        navigator.selectItem(DrugIdentifierFragment.FRAGMENT_TAG, false);
    }

    public void onSettingsClick() {
        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_home),
                getString(R.string.ga_action_settings), null, -1L);
        navigator.selectItem(SettingsFragment.FRAGMENT_TAG, false);
    }
}
