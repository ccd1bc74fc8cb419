/*
 * Builds the app's modal alert dialogs for a failed login, expired credentials, and missing or
 * outdated tables. Each button leads to navigation, a download, an analytics event or an external
 * email or dialer intent. The login-failure dialog opens a second contact dialog, whose three
 * outcomes (email, call, cancel) each log an event under the same category and action with a
 * different label. The expired-credentials dialog removes both stored tokens before selecting the
 * login screen. The two table dialogs share one builder: it starts a download, then opens the
 * settings tab with a flag asking it to go to updates.
 */
package com.valronor.elseviercp.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.download.DownloadHelper;
import com.valronor.elseviercp.navigation.FragmentNavigator;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.MainTab;
import com.valronor.elseviercp.ui.login.LoginFragment;

public final class ActivityStateHelper {

    /**
     * Reached only from the positive button of showLoginUnsuccessfulDialog. The cancel listener
     * covers the back key and outside taps; pressing a button dismisses the dialog without
     * cancelling it, so each path logs exactly one event.
     */
    private static void showContactCustomerServiceDialog(final Context context) {
        // showing an alert dialog box with option to open email or call
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(context.getString(R.string.login_unsuccessful_contact_customer_service_btn));
        alertDialogBuilder.setMessage(R.string.login_unsuccessful_contact_message);

        alertDialogBuilder.setPositiveButton(context.getString(R.string.login_forgot_pw_email_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The event is logged before the intent starts, so it is recorded even when no
                // mail app can take the intent; -1L is passed as the event value.
                AnalyticsTracker.trackEvent(context, context.getString(R.string.ga_category_login), context.getString(R.string.ga_action_loginFailureContact), context.getString(R.string.ga_label_email), -1L);

                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:customercare@vendor.example"));

                // startActivity throws when no installed activity handles the intent. The catch
                // shows an error alert instead, which ProgressHelper.showAlertDialog skips unless
                // the context is a non-finishing Activity.
                try {
                    context.startActivity(intent);

                } catch (Exception ex) {
                    ProgressHelper.showAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_no_email_message));
                }
            }
        });

        alertDialogBuilder.setNeutralButton(context.getString(R.string.login_forgot_pw_call_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTracker.trackEvent(context, context.getString(R.string.ga_category_login), context.getString(R.string.ga_action_loginFailureContact), context.getString(R.string.ga_label_call), -1L);

                // ACTION_DIAL only opens the dialer with the number filled in, and the user places
                // the call, so no call permission is needed.
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1555-555-0100"));

                try {
                    context.startActivity(intent);
                } catch (Exception ex) {
                    ProgressHelper.showAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_no_phonecall_message));
                }
            }
        });

        // Log cancellations of dialog.
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AnalyticsTracker.trackEvent(context, context.getString(R.string.ga_category_login), context.getString(R.string.ga_action_loginFailureContact), context.getString(R.string.ga_label_cancel), -1L);
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * The positive button chains into the contact dialog, and the negative button just closes this
     * one, leaving the user on the login screen.
     */
    public static void showLoginUnsuccessfulDialog(final Context context) {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(context.getString(R.string.login_unsuccessful_header));
        alertDialogBuilder.setMessage(context.getString(R.string.login_unsuccessful_message));
        alertDialogBuilder.setPositiveButton(context.getString(R.string.login_unsuccessful_contact_customer_service_btn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showContactCustomerServiceDialog(context);
            }
        });

        // A null listener means the button only dismisses the dialog.
        alertDialogBuilder.setNegativeButton(context.getString(R.string.login_unsuccessful_back_to_login_btn), null);

        alertDialogBuilder.show();
    }

    /**
     * With showCancelButton false only OK is offered, but the dialog stays cancelable, so the back
     * key can still close it without clearing anything.
     */
    public static void showCredentialsExpiredDialog(final MainActivity activity, boolean showCancelButton) {

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(activity.getString(R.string.credentials_expired_title));
        alertBuilder.setMessage(activity.getString(R.string.credentials_expired_message));
        alertBuilder.setPositiveButton(activity.getString(R.string.button_ok_uppercase), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Both tokens are removed before the login screen is selected, so that screen
                // starts with no stored session.
                PreferenceStore.remove(activity, "ACCESS_TOKEN_KEY");
                PreferenceStore.remove(activity, "REFRESH_TOKEN_KEY");
                activity.navigator.selectItem(LoginFragment.TAG, false);
            }

        });

        if (showCancelButton) {
            alertBuilder.setNegativeButton(activity.getString(R.string.button_cancel), null);
        }

        alertBuilder.show();

    }

    /**
     * Used to allow user to navigate to update tables fragment.
     * @param context The context.
     * @param fragmentNavigator The fragment navigator.
     */
    public static void showSortOrderUnavailableDialog(final Context context, final FragmentNavigator fragmentNavigator) {

        // Cancel variant: the dialog stays cancelable and the user can decline the update.
        showUpdateTablesDialog(context, fragmentNavigator,
                context.getString(R.string.alert_sort_order_unavailable_message), false);
    }

    /**
     * Shows the missing tables alert, offering to update or go home.
     * @param context The context.
     * @param fragmentNavigator The fragment navigator.
     */
    public static void showMissingTablesDialog(final Context context, final FragmentNavigator fragmentNavigator) {

        // Home variant: the dialog is made non-cancelable, so the user must choose Update or Home.
        showUpdateTablesDialog(context, fragmentNavigator, context.getString(R.string.missing_tables_desc), true);
    }

    /**
     * Shows an alert that offers to update the tables.
     * @param context The context.
     * @param fragmentNavigator The fragment navigator.
     * @param alertMessage The message to show for the alert.
     * @param showHomeOption True to show the home option in the alert or false to show the cancel
     *                       option.
     */
    private static void showUpdateTablesDialog(final Context context, final FragmentNavigator fragmentNavigator,
                            String alertMessage, boolean showHomeOption) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.warning));
        builder.setMessage(alertMessage);
        builder.setPositiveButton(context.getString(R.string.missing_tables_update), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The download starts first; the bundle then tells the settings tab to open on its
                // updates view.
                DownloadHelper.startDownload(context, true);

                Bundle bundle = new Bundle();
                bundle.putBoolean("GO_TO_UPDATES_KEY", true);
                fragmentNavigator.selectItemWithArgs(MainTab.SETTINGS_TAB.tag, false, bundle);
            }
        });

        if (showHomeOption) {
            builder.setNegativeButton(context.getString(R.string.missing_tables_home), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    fragmentNavigator.selectItem(MainTab.HOME_TAB.tag, false);
                }
            });

            // With cancelable false, the back key and outside taps don't close the dialog, so one
            // of the two buttons must be pressed.
            builder.setCancelable(false);

        } else {
            // Cancel only dismisses the dialog, and the dialog keeps the default cancelable
            // behaviour.
            builder.setNegativeButton(context.getString(R.string.button_cancel), null);
        }

        builder.show();

    }

}
