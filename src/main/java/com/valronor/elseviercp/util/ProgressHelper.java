/*
 * Shows and hides loading indicators and builds standard alert dialogs. Progress comes in two
 * forms: an inline progress bar view in the activity layout, toggled directly, or a full-screen
 * modal ProgressDialog held in one static field and created and dismissed on the UI thread.
 * Callers pair show and hide with the same overlay flag. Each alert builder returns null without
 * showing anything unless the context is an Activity that isn't finishing; otherwise it returns
 * the shown dialog.
 */
package com.valronor.elseviercp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.download.DataDownloader;
import com.valronor.elseviercp.download.DownloadHelper;

public class ProgressHelper {

    /**
     * Shared by all activities and used only for the overlay dialog; it is cleared after dismissal
     * so the next show creates a fresh dialog.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * The methods lock on the class, which serializes callers, but the overlay work itself is
     * posted to the UI thread and runs later.
     */
    public synchronized static void showProgressBar(final Context context) {
        showProgress(context,false);
    }

    public synchronized static void showProgress(final Context context, boolean showFullScreenOverlay) {

        // Non-Activity contexts are ignored and nothing is shown.
        if (context instanceof Activity) {

            if (!showFullScreenOverlay) {
                // Unlike the overlay branch, this one changes the view on the calling thread, so
                // it must be called from the UI thread. A layout without the progress_bar view is
                // skipped.
                View progressBar = ((Activity) context).findViewById(R.id.progress_bar);

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked on the UI thread, so requests queued before the first runs
                        // still show one dialog.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            // The dialog is indeterminate and uses fixed English strings.
                            progressDialog = ProgressDialog.show(context, "Loading...", "Applying database updates...", true);
                        }
                    }
                });

            }
        }
    }

    public synchronized static void hideProgressBar(final Context context) {
        hideProgress(context,false);
    }

    /**
     * Independent of the progress helpers. Hiding uses GONE, so the overlay takes no layout space,
     * and a layout without the view is skipped.
     */
    public static void setOverlayVisible(final Context context, boolean visible) {
        if (context instanceof Activity) {
            View fullScreenOverLay = ((Activity) context).findViewById(R.id.full_screen_overlay);
            if (fullScreenOverLay != null) {
                if (visible)
                    fullScreenOverLay.setVisibility(View.VISIBLE);
                else
                    fullScreenOverLay.setVisibility(View.GONE);
            }
        }

    }

    public synchronized static void hideProgress(final Context context, boolean dismissFullScreenOverlay) {

        if (context != null && context instanceof Activity) {

            if (!dismissFullScreenOverlay) {
                View progressBar = ((Activity) context).findViewById(R.id.progress_bar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            else {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {

                        // The dialog is dismissed only if it is showing, but the field is cleared
                        // either way.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        progressDialog = null;
                    }
                });
            }
        }

    }

    public static void clearNotice(Context context, String bundleNoticeKey){
    }

    /**
     * A null title or message is left unset rather than shown as empty.
     */
    public static AlertDialog showOpenInStoreDialog(final Context context, final String title,
                                                    final String message) {

        // Ensure that we can show the alert dialog.
        if (!(context instanceof Activity) || ((Activity)context).isFinishing()) {
            return null;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            dialogBuilder.setTitle(title);
        }

        if (message != null) {
            dialogBuilder.setMessage(message);
        }

        dialogBuilder.setPositiveButton(context.getString(R.string.button_title_open_in_store),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        final String packageName = context.getPackageName();
                        try {
                            // The market scheme is handled by a store app. If none is installed,
                            // ActivityNotFoundException falls back to the web store page for the
                            // same package id.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }

                });
        // The explicit no-op listener behaves like a null one: the button only closes the dialog.
        dialogBuilder.setNegativeButton(context.getString(R.string.button_not_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing.
            }
        });

        return dialogBuilder.show();
    }

    public static AlertDialog showDownloadAvailableDialog(final Context context, final String message) {

        // Ensure that we can show the alert dialog.
        if (!(context instanceof Activity) || ((Activity)context).isFinishing()) {
            return null;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.download_available));
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(context.getString(R.string.button_ok_uppercase),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DownloadHelper.startDownload(context, false);
            }
        });

        dialogBuilder.setNegativeButton(context.getString(R.string.button_cancel_uppercase), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel clears the saved last download response and the download directory, so
                // the offered download is dropped rather than kept for later.
                PreferenceHelper.clearLastDownloadedResponse(context);
                DataDownloader.clearDownloadDir(context);
            }
        });

        return dialogBuilder.show();

    }

    /**
     * Used by ActivityStateHelper to report that no mail or dialer app could be opened.
     */
    public static AlertDialog showAlertDialog(final Context context, String title, String message) {

        // Ensure that we can show the alert dialog.
        if (!(context instanceof Activity) || ((Activity)context).isFinishing()) {
            return null;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        if (title != null) {
            dialogBuilder.setTitle(title);
        }

        if (message != null) {
            dialogBuilder.setMessage(message);
        }

        // OK has no listener, so it only closes the dialog.
        dialogBuilder.setPositiveButton(context.getString(R.string.button_ok_uppercase), null);

        return dialogBuilder.show();

    }

}
