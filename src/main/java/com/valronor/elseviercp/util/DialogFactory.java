package com.valronor.elseviercp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.callbacks.ContinueListener;

/**
 * Creates dialog objects.
 */
public class DialogFactory {

    /**
     * Builds an AlertDialog for restarting the drug-drug interaction search.
     *
     * @param activity Activity used for local context.
     * @param listener Listener called when the positive button is pressed.
     * @return The dialog builder.
     */
    public static AlertDialog.Builder buildRestartDialog(final Activity activity, final ContinueListener listener) {
        // Returns the builder without showing it, so the caller must create or show the dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setMessage(activity.getString(R.string.ddi_restart_message));
        dialogBuilder.setPositiveButton(activity.getString(R.string.button_continue),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // listener must be non-null. It runs only when Continue is pressed.
                        listener.onContinue();
                    }
                }
        );
        // Cancel needs no action, because tapping an AlertDialog button already dismisses it.
        dialogBuilder.setNegativeButton(activity.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do here
            }
        });
        return dialogBuilder;

    }
}
