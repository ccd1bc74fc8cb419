/*
 * Runs the data-updates screen. It shows the current update status as an integer code and lets the
 * user change update settings and start, cancel or restore a download. Codes arrive as
 * UpdateStatusEvent on the event bus and pass through showStatus, which stores the code in the
 * status field and redraws the status area; onDownloadButtonClick then picks its action from that
 * stored code. A check starts in refreshAccessToken, which refreshes the access token, stores the
 * new tokens and asks DownloadHelper whether files are waiting, reporting 1, 8 or 4. Download
 * progress moves the wheel only while the status is 2, and the three switches write their values
 * through PreferenceHelper.
 */
package com.valronor.elseviercp.ui.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.application.ElsevierApplication;
import com.valronor.elseviercp.download.DataDownloader;
import com.valronor.elseviercp.download.DownloadHelper;
import com.valronor.elseviercp.download.StatusDispatcher;
import com.valronor.elseviercp.network.AuthRequests;
import com.valronor.elseviercp.util.DownloadPolicy;
import com.valronor.elseviercp.pojo.event.DownloadProgressEvent;
import com.valronor.elseviercp.pojo.event.UpdateStatusEvent;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.custom.ProgressWheel;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.NotificationHelper;
import com.valronor.elseviercp.util.PreferenceHelper;
import com.valronor.elseviercp.util.ProgressHelper;
import com.valronor.elseviercp.util.StringUtils;
import com.valronor.elseviercp.util.UpdatePolicy;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.google.gson.JsonObject;

import timber.log.Timber;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdatesFragment extends BaseFragment {

    public static final String FRAGMENT_TAG = UpdatesFragment.class.getName();

    ImageView mStatusImageView;
    TextView mLastUpdatedTextView;
    TextView mStatusTitleTextView;
    ProgressWheel mStatusProgressBar;
    TextView mStatusProgressTextView;
    Switch mAutoUpdateSwitch;
    Switch mCellularSwitch;
    Switch mNotificationsSwitch;
    TextView mSettingsIndicationTextView;

    /********** Members ************/

    private boolean ignoreCallbacks = false;
    /**
     * Last code passed to showStatus, or -1 until one has been shown. Per the case comments in
     * showStatus: 0 checking, 1 new data, 2 downloading, 3 paused, 4 error, 5 installing files, 6
     * importing index, 7 rebuilding search index, 8 up to date; -1 is drawn like an error.
     */
    private int status = -1;
    /**
     * Highest progress fraction applied during the current download. Starting at -1 lets the first
     * event, even at 0, pass the greater-than test. showStatus resets it whenever the status is
     * anything but 2.
     */
    private float lastProgress = -1;
    private Unbinder unbinder;

    /********** Fragment Lifecycle ************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.updates_fragment, container, false);
        unbinder = ButterKnife.bind(this,view);

        // While this flag is set, the three switch handlers return at once. Setting the switches
        // from stored values therefore logs no analytics, rewrites no preferences and starts no
        // check.
        ignoreCallbacks = true;

        mAutoUpdateSwitch.setChecked(PreferenceHelper.isAutoUpdate(getActivity()));
        mCellularSwitch.setChecked(PreferenceHelper.isUpdateOverCellular(getActivity()));
        mNotificationsSwitch.setChecked(PreferenceHelper.isShowNotifications(getActivity()));

        ignoreCallbacks = false;

        // Runs after the switches are set because it reads their checked state, not the
        // preferences.
        updateSettingsIndication();
        updateLastUpdatedText();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Updates));

        // check if there is an event we missed during pause
        UpdateStatusEvent event = org.greenrobot.eventbus.EventBus.getDefault().getStickyEvent(UpdateStatusEvent.class);
        // The sticky UpdateStatusEvent holds the last status posted, including any sent while this
        // screen was paused or not yet shown. It is redrawn only when it differs from the code
        // already shown.
        if (event != null && event.status != status) {
            showStatus(event.status);
        }

        // no status known yet
        if (status < 0) {
            // Status is still negative when neither an earlier event nor the sticky one supplied a
            // code, or the sticky one was -1. A recent update shows up to date without a network
            // call; otherwise a full check starts, as on a first visit with no sticky event.
            if (UpdatePolicy.isUpdateRecent(getActivity())) {
                // up to date
                showStatus(8);
            }
            else {
                refreshAccessToken();
            }
        }

    }

    /********** Event Handlers ************/

    public void onAutoUpdateClick(boolean checked) {
        if (ignoreCallbacks)
            return;

        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_more),
                getString(R.string.ga_action_toggleAutoUpdate),
                getString(checked ? R.string.ga_label_on : R.string.ga_label_off), -1);

        // The preference is saved before the indication text refreshes. Turning it on also starts
        // a check; if that finds new data, showStatus(1) starts the download itself because auto
        // update is now on.
        PreferenceHelper.setAutoUpdate(getActivity(), checked);
        updateSettingsIndication();

        if (checked) {
            refreshAccessToken();
        }
    }

    public void onUpdateOverCellularClick(boolean checked) {
        if (ignoreCallbacks)
            return;

        // Turning cellular on needs confirmation; the preference is saved, and a check started,
        // only from the positive button.
        if (checked) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.download_no_wifi_title);
            builder.setMessage(R.string.download_no_wifi_toggle_message);

            builder.setPositiveButton(R.string.button_turn_on, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_more),
                                getString(R.string.ga_action_toggleCellular),
                                getString(R.string.ga_label_on), -1);

                        PreferenceHelper.setUpdateOverCellular(getActivity(), true);
                        updateSettingsIndication();
                        refreshAccessToken();
                    }
            });

            builder.setNegativeButton(R.string.button_not_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Not now leaves the preference off, so the switch is set back to match it.
                    mCellularSwitch.setChecked(false);
                }
            });

            // Not cancelable, so back or an outside tap cannot dismiss the dialog and leave the
            // switch on while the preference stays off.
            builder.setCancelable(false);
            builder.show();
        }
        else {
            AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_more),
                    getString(R.string.ga_action_toggleCellular),
                    getString(R.string.ga_label_off), -1);

            PreferenceHelper.setUpdateOverCellular(getActivity(), false);
            updateSettingsIndication();
        }
    }

    public void onNotificationsCheckedChanged(boolean checked) {
        if (ignoreCallbacks)
            return;

        // Only the preference is written; unlike the other switches, this one logs no event and
        // changes no text.
        PreferenceHelper.setShowNotifications(getActivity(), checked);
    }

    public synchronized void onDownloadButtonClick() {
        // The action follows the status last shown. Error, unknown and up to date rerun the full
        // check. New data and paused start the download, passing whether only the main database is
        // present. Downloading cancels all downloads, and the busy codes 0 and 5 to 7 do nothing.
        // Any other code is logged and reported as error 4, which returns the screen to a retry
        // state.
        switch (status) {
            case -1:
            case 4: // error
                refreshAccessToken();
                break;
            case 3: // download paused
                DownloadHelper.startDownload(getActivity(), DownloadHelper.isOnlyMainDbPresent(getActivity()));
                break;
            case 2: // downloading
                DataDownloader.cancelAll(getActivity(), null);
                break;
            case 1: // new data available
                DownloadHelper.startDownload(getActivity(), DownloadHelper.isOnlyMainDbPresent(getActivity()));
                break;
            case 0:
            case 5:
            case 6:
            case 7:
                // do nothing - this button should be hidden
                break;
            case 8: // up to date
                refreshAccessToken();
                break;
            default:
                Timber.e("Unhandled status: %s", status);
                StatusDispatcher.dispatchStatus(getActivity(), 4);
                break;
        }
    }

    public void onRestoreDatabaseClick() {
        // Restore asks first. The download starts only from the positive button and always passes
        // true, whereas the other start paths pass false or the isOnlyMainDbPresent result.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_restore_database_title);
        builder.setMessage(R.string.settings_restore_database_message);

        builder.setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                    AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_more),
                            getString(R.string.ga_action_restoreDatabase), null, -1);

                DownloadHelper.startDownload(getActivity(), true);
            }
        });

        builder.setNegativeButton(R.string.button_cancel, null);
        builder.show();
    }

    /********** Event Bus ************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onEventMainThread(UpdateStatusEvent event) {
        Timber.d("onEvent: %s", event);
        showStatus(event.status);
    }

    /**
     * Delivered on the main thread, where the wheel and text can be changed. The fraction is
     * downloaded over total, in float division.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onEventMainThread(DownloadProgressEvent event) {
        // progress is only shown while downloading
        float percent = ((float) event.downloaded) / event.total;
        // Only a fraction higher than any shown before in this download is applied, so late or
        // repeated events never move the wheel backwards; events outside status 2 are dropped.
        if (status == 2 && percent > lastProgress) {
            // For example, 5,000,000 of 20,000,000 bytes gives 0.25, which is kept here; a
            // following event at 0.24 fails the test and is ignored.
            lastProgress = percent;
            mStatusProgressBar.setProgress(percent);
            mStatusProgressTextView.setText(StringUtils.formatFileSize(event.downloaded, true) +
                    getString(R.string.download_notification_progress_middle) +
                    StringUtils.formatFileSize(event.total, true));
        }
    }

    /********** Private ************/

    private void refreshAccessToken() {
        // Without a network no check is tried. An alert shows and status -1 is dispatched, which
        // showStatus draws as the error state with a tap-to-resume hint.
        if (DownloadPolicy.isNetworkConnected(getActivity())) {
            // if there is data access, use the refresh token to get a new access token
            StatusDispatcher.dispatchStatus(getActivity(), 0);
            // Kept for the reply, which may come after this fragment has been left and detached.
            final Context context = getActivity();
            // Only an error-free reply with HTTP 200 counts as success. The new access and refresh
            // tokens then replace the stored ones before the file check starts.
            AuthRequests.refreshToken(getActivity(), (error, response) -> {
                // onSuccess - got a new access token
                if (error == null) {
                    if (response.getHeaders().code() == 200) {
                        Timber.d("OK refresh token response");
                        JsonObject jsonResponse = response.getResult();
                        String accessToken = jsonResponse.get("access_token").getAsString();
                        PreferenceStore.setString(ElsevierApplication.getAppContext(),"ACCESS_TOKEN_KEY",accessToken);

                        String refreshToken = jsonResponse.get("refresh_token").getAsString();
                        PreferenceStore.setString(ElsevierApplication.getAppContext(),"REFRESH_TOKEN_KEY",refreshToken);

                        // The check only reports: new data (1) or nothing new (8); the
                        // download itself starts from status 1.
                        DownloadHelper.startDownloadWithCallback(context, false, new DownloadHelper.FileUrlsCallback(context, null) {
                            @Override
                            public void onResult(String result) {
                                // A null result maps to 4, a result in which countFiles finds at
                                // least one file maps to 1, and zero files maps to 8. For example,
                                // a result listing three files dispatches 1.
                                StatusDispatcher.dispatchStatus(ElsevierApplication.getAppContext(), result == null ? 4 : DownloadHelper.countFiles(result) > 0 ? 1 : 8);
                            }
                        });
                    }
                    // A refused refresh ends the check as an error, so a tap can retry it.
                    else
                        StatusDispatcher.dispatchStatus(ElsevierApplication.getAppContext(), 4);
                }
                else {
                    // A transport error is logged with its throwable and also ends the check as
                    // status 4.
                    Timber.e(error, "Could not refresh token");
                    StatusDispatcher.dispatchStatus(ElsevierApplication.getAppContext(), 4);
                }
            });
        }
        else {
            ProgressHelper.showAlertDialog(getActivity(), getString(R.string.alert_error_title), getString(R.string.alert_network_error_message));
            StatusDispatcher.dispatchStatus(getActivity(), -1);
        }
    }

    private void showStatus(int updateStatus) {
        // Any status other than downloading ends the download shown, so the next one's progress
        // is shown from its start.
        if (updateStatus != 2) {
            lastProgress = -1;
        }
        // Stored before the switch, so the next button tap and the progress handler see the new
        // code even when no case handles it.
        status = updateStatus;
        switch (status) {
            case 0: // checking for update
                mStatusImageView.setVisibility(View.GONE);
                mStatusTitleTextView.setText(R.string.settings_update_checking);
                mStatusProgressTextView.setText(R.string.settings_hold_on);
                mStatusProgressTextView.setVisibility(View.VISIBLE);
                mStatusProgressBar.setVisibility(View.VISIBLE);
                mStatusProgressBar.spin();
                break;
            case 1: // new data available
                mStatusProgressBar.setVisibility(View.GONE);
                mStatusTitleTextView.setText(R.string.settings_update_available);
                mStatusProgressTextView.setText(R.string.settings_tap_to_begin);
                mStatusProgressTextView.setVisibility(View.VISIBLE);
                mStatusImageView.setImageResource(R.drawable.settings_update_btn);
                mStatusImageView.setVisibility(View.VISIBLE);

                // With auto update on, an available update becomes a download without a tap.
                if (PreferenceHelper.isAutoUpdate(getActivity())) {
                    DownloadHelper.startDownload(getActivity(), false);
                }
                break;
            case 2: // downloading
                mStatusImageView.setVisibility(View.GONE);
                mStatusTitleTextView.setText(R.string.download_in_progress);
                // The progress text is made visible but not set here; the DownloadProgressEvent
                // handler fills in the sizes as events arrive.
                mStatusProgressTextView.setVisibility(View.VISIBLE);

                mStatusProgressBar.spin();
                mStatusProgressBar.setVisibility(View.VISIBLE);
                break;
            case 5: // installing files
                mStatusImageView.setVisibility(View.GONE);
                mStatusTitleTextView.setText(R.string.updating_database);
                mStatusProgressTextView.setText(R.string.settings_hold_on);
                mStatusProgressTextView.setVisibility(View.VISIBLE);

                mStatusProgressBar.setVisibility(View.VISIBLE);
                mStatusProgressBar.spin();
                break;
            case 6: // importing index
                mStatusImageView.setVisibility(View.GONE);
                mStatusTitleTextView.setText(R.string.indexing_database);
                mStatusProgressTextView.setText(R.string.this_may_take_a_couple_min);
                mStatusProgressTextView.setVisibility(View.VISIBLE);

                mStatusProgressBar.setVisibility(View.VISIBLE);
                mStatusProgressBar.spin();
                break;
            case 7: // rebuilding search index
                mStatusImageView.setVisibility(View.GONE);
                mStatusTitleTextView.setText(R.string.optimizing_search);
                mStatusProgressTextView.setText(R.string.this_may_take_a_couple_min);
                mStatusProgressTextView.setVisibility(View.VISIBLE);

                mStatusProgressBar.setVisibility(View.VISIBLE);
                mStatusProgressBar.spin();
                break;
            case 8: // up to date
                mStatusProgressBar.setVisibility(View.GONE);
                mStatusProgressTextView.setVisibility(View.GONE);
                mStatusTitleTextView.setText(R.string.settings_data_is_up_to_date);
                mStatusImageView.setImageResource(R.drawable.settings_update_checkmark);
                mStatusImageView.setVisibility(View.VISIBLE);
                // Reaching up to date refreshes the last-updated time and cancels the notification
                // through NotificationHelper.
                updateLastUpdatedText();

                NotificationHelper.cancelNotification(getActivity());
                break;
            case -1:
            case 4: // error
            case 3: // download paused
                // Codes -1, 4 and 3 share one layout with a tap-to-resume hint. Code 3 shows the
                // paused title with the update button image, while -1 and 4 show the error title
                // and error image.
                mStatusProgressBar.setVisibility(View.GONE);
                if (status == 3) {
                    mStatusTitleTextView.setText(R.string.settings_data_download_paused);
                }
                else {
                    mStatusTitleTextView.setText(R.string.settings_something_went_wrong);
                }
                mStatusProgressTextView.setText(R.string.settings_tap_to_resume);
                mStatusProgressTextView.setVisibility(View.VISIBLE);
                mStatusImageView.setImageResource(status == 3 ? R.drawable.settings_update_btn : R.drawable.settings_update_error);
                mStatusImageView.setVisibility(View.VISIBLE);
                break;
            default:
                // An unknown code is only logged; the views keep their previous state while status
                // already holds the new code.
                Timber.e("Unhandled status: %s", status);
                break;
        }
    }

    private void updateLastUpdatedText() {
        long millis = PreferenceHelper.getLastSyncSucceeded(getActivity());
        // A stored value of 0 or less means no successful sync is recorded and shows the no-data
        // text. Otherwise two lines appear in the device locale: weekday with numeric
        // month/day/two-digit year, then hour:minute with AM/PM.
        if (millis > 0) {
            Date date = new Date(millis);
            SimpleDateFormat sdfLine1 = new SimpleDateFormat("EEE M/d/yy", Locale.getDefault());
            SimpleDateFormat sdfLine2 = new SimpleDateFormat("h:mm aa", Locale.getDefault());
            mLastUpdatedTextView.setText(sdfLine1.format(date) + "\n" + sdfLine2.format(date));
        }
        else {
            mLastUpdatedTextView.setText(R.string.download_last_updated_no_data);
        }
    }

    private void updateSettingsIndication() {
        // Built from the switches' checked states, not the preferences, and joined with a blank
        // line between. getText and TextUtils.concat keep any styling in the string resources.
        CharSequence updateText = mAutoUpdateSwitch.isChecked() ? getText(R.string.settings_autoupdate_on_message) : getText(R.string.settings_autoupdate_off_message);
        CharSequence cellularText = mCellularSwitch.isChecked() ? getText(R.string.settings_cellular_on_message) : getText(R.string.settings_cellular_off_message);

        CharSequence indication = TextUtils.concat(updateText, "\n\n", cellularText);
        mSettingsIndicationTextView.setText(indication);
    }

    /********** BaseFragment ************/

    @SuppressLint("ResourceAsColor")
    @Override
    protected void configureActionBar(ActionBar actionBar) {
        super.configureActionBar(actionBar);

        ActionBarStyler.configureDisplay(actionBar, true, true, true, true, false);
        ActionBarStyler.setTitleWithColor(actionBar, getString(R.string.settings_updates), android.R.color.white);
        ActionBarStyler.applyOrangeStyle(actionBar);
    }
}
