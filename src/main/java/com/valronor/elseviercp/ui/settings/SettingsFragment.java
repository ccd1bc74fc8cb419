/*
 * Drives the settings screen: it inflates and binds its views, sends each row tap through one
 * click handler, and on each resume shows the stored cellular-update choice and a fixed version
 * label. Row taps log an analytics event first. They then either move to another screen through
 * the shared navigator or open an external web page, with an alert when no app can show it. Logout
 * asks for confirmation, then deletes the stored tokens, goes to the login screen and clears the
 * cookies kept by Ion's default instance. Views are bound in onCreateView and released in
 * onDestroyView, so they may only be touched in between.
 */
package com.valronor.elseviercp.ui.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.base.TopLevelFragment;
import com.valronor.elseviercp.ui.login.LoginFragment;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.ProgressHelper;

public class SettingsFragment extends TopLevelFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = SettingsFragment.class.getName();

    /********** Butter Knife Views ************/

    TextView updateUpdateConditionTextview;

    /**
     * These view fields are set by SettingsFragment_ViewBinding during ButterKnife.bind in
     * onCreateView and set back to null by unbind in onDestroyView, so reading them outside that
     * window finds null.
     */
    RelativeLayout settingsUpdatesLayout;

    RelativeLayout settingsHelpLayout;

    RelativeLayout settingsLegalLayout;

    RelativeLayout settingsTncLayout;

    RelativeLayout settingsContactusLayout;

    TextView logoutButton;

    TextView appVersionTextview;

    /********** Members ************/

    private Unbinder unbinder;
    /**
     * ************************ Fragment Lifecycle - Start ******************************
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // ButterKnife.bind finds SettingsFragment_ViewBinding for this class and fills every view
        // field from the inflated layout. The returned Unbinder is kept for onDestroyView. Binding
        // must happen here, before onViewCreated attaches listeners to those fields.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbind nulls each bound view field so the fragment holds no views after its layout is
        // gone; calling it a second time throws IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Settings));

        // Rebuilt on every resume from the constants in getVersionLabel: the name, then the code
        // in parentheses.
        appVersionTextview.setText(getVersionLabel());

        // Reading the preference on each resume keeps this line current when the stored value
        // changed while another screen was showing.
        refreshUpdateCondition();
        // Clear any applicable arguments
        Bundle args = getArguments();
        // A true GO_TO_UPDATES_KEY flag forwards straight to the updates screen. The arguments are
        // cleared first, so coming back here and resuming again does not forward a second time.
        if (args != null && args.getBoolean("GO_TO_UPDATES_KEY", false)) {
            getArguments().clear();
            navigator.selectItem(UpdatesFragment.FRAGMENT_TAG, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All six rows share this fragment as their listener. onClick tells them apart by view id,
        // so a row added here also needs a case there, or its taps do nothing.
        settingsUpdatesLayout.setOnClickListener(this);
        settingsHelpLayout.setOnClickListener(this);
        settingsLegalLayout.setOnClickListener(this);
        settingsTncLayout.setOnClickListener(this);
        settingsContactusLayout.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
    }

    /**
     * ************************* Fragment Lifecycle - End *******************************
     */

    /********** Private methods ************/

    private void refreshUpdateCondition() {
        boolean updateOverCellular = PreferenceStore.getBoolean(getActivity(), "UPDATE_OVER_CELLULAR_KEY");
        updateUpdateConditionTextview.setText(updateOverCellular? R.string.settings_update_condition_cellular:
                R.string.settings_update_condition_wifi_only);
    }

    /**
     * ************************ Abstract/Base Overrides - Start ******************************
     */

    @Override
    public void refreshActionBar() {
        updateActionBarSilently();
    }

    /**
     * ************************** Abstract/Base Overrides - End ******************************
     */

    /**
     * ************************ Action Bar Configure/Update - Start ******************************
     */

    @Override
    protected void configureActionBar(ActionBar actionBar) {
        // Base configuration runs first, then the white title and the orange style are applied
        // over it.
        super.configureActionBar(actionBar);
        ActionBarStyler.setTitleWithColor(actionBar, getString(R.string.settings_title), android.R.color.white);
        ActionBarStyler.applyOrangeStyle(actionBar);
    }

    /**
     * ************************** Action Bar Configure/Update - End ******************************
     */

    /**
     * ************************************ Clicks *************************************
     */

    @Override
    public void onClick(View v) {
        // Each case logs its analytics event before acting, so the event is recorded even if the
        // browser launch below fails. An id with no case matches nothing and is ignored.
        switch (v.getId()) {
            case R.id.settings_updates_layout:
                AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_more),
                        getString(R.string.ga_action_settings), null, -1);
                navigator.selectItem(UpdatesFragment.FRAGMENT_TAG, true);
                break;
            case R.id.settings_help_layout:
                AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_more),
                        getString(R.string.ga_action_help), null, -1);
                Bundle args = new Bundle();
                // Help and Contact us both open UtilityWebFragment and differ only in the enum
                // name passed under UTILITY_TYPE_KEY.
                args.putString("UTILITY_TYPE_KEY", UtilityWebFragment.UtilityType.HELP.name());
                navigator.selectItemWithArgs(UtilityWebFragment.TAG, true, args);
                break;
            case R.id.settings_legal_layout:
                AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_more),
                        getString(R.string.ga_action_legal), null, -1);
                try {
                    // ACTION_VIEW with an http URI goes to whichever app handles it. startActivity
                    // throws ActivityNotFoundException when none does, and the catch turns that
                    // into an error alert instead of a crash; the terms row below works the same
                    // way.
                    Intent intentLegal = new Intent(Intent.ACTION_VIEW);
                    intentLegal.setData(Uri.parse("http://www.publisher.example/privacypolicy"));
                    startActivity(intentLegal);
                } catch (ActivityNotFoundException e) {
                    ProgressHelper.showAlertDialog(getActivity(), getString(R.string.error_title),
                            getString(R.string.error_no_browser));
                }
                break;
            case R.id.settings_tnc_layout:
                AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_more),
                        getString(R.string.ga_action_termsAndConditions), null, -1);
                try {
                    Intent intentTnc = new Intent(Intent.ACTION_VIEW);
                    intentTnc.setData(Uri.parse("http://www.publisher.example/EULA_non-Apple_apps"));
                    startActivity(intentTnc);
                } catch (ActivityNotFoundException e) {
                    ProgressHelper.showAlertDialog(getActivity(), getString(R.string.error_title),
                            getString(R.string.error_no_browser));
                }
                break;
            case R.id.settings_contactus_layout:
                AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_more),
                        getString(R.string.ga_action_contactUs), null, -1);
                Bundle contactUsArgs = new Bundle();
                contactUsArgs.putString("UTILITY_TYPE_KEY", UtilityWebFragment.UtilityType.CONTACT_US.name());
                navigator.selectItemWithArgs(UtilityWebFragment.TAG, true, contactUsArgs);
                break;
            case R.id.logout_button:
                // Nothing is removed until the positive button is tapped; building and showing the
                // dialog only asks.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.logout_title));
                builder.setMessage(getString(R.string.logout_message));
                builder.setPositiveButton(getString(R.string.logout_title), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_appNavSelect),
                                getString(R.string.ga_action_logout), null, -1);
                        // All three stored tokens, and the remember-me time, are removed before
                        // the login screen is shown. Cancel only dismisses the dialog and logs no
                        // event.
                        PreferenceStore.remove(getActivity(), "ACCESS_TOKEN_KEY");
                        PreferenceStore.remove(getActivity(), "REFRESH_TOKEN_KEY");
                        PreferenceStore.remove(getActivity(), "REMEMBER_ME_TOKEN");
                        PreferenceStore.remove(getActivity(), "REMEMBER_ME_TOKEN_TIME");

                        // The login screen is selected only after all four keys are removed, so it
                        // starts with no stored tokens.
                        navigator.selectItem(LoginFragment.TAG, false);
                        // Clearing the cookie store of Ion's default instance drops cookies saved
                        // from earlier requests, so later requests don't send the logged-out
                        // account's cookies.
                        com.koushikdutta.ion.Ion.getDefault(getContext()).getCookieMiddleware().clear();
                    }
                });

                builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
                break;
        }

    }

    private String getVersionLabel() {
        // The label comes from these literals alone, not from the installed package, so it changes
        // only when they are edited.
        String versionName = "2.5.4";
        String versionCode = String.valueOf(1700252386);
        return String.format("%1$s (%2$s)", versionName, versionCode);
    }

}
