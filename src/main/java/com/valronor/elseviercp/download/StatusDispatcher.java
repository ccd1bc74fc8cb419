/*
 * Turns a numeric update status into the matching notification, then posts it as a sticky
 * UpdateStatusEvent so subscribers that register later still receive the latest status. Statuses
 * -1 and 0 show nothing, and unknown values are only logged, yet every value is still posted.
 */
package com.valronor.elseviercp.download;

import android.content.Context;

import com.valronor.elseviercp.util.NotificationHelper;
import com.valronor.elseviercp.pojo.event.UpdateStatusEvent;

import org.greenrobot.eventbus.EventBus;

import com.valronor.elseviercp.util.log.Logger;

public final class StatusDispatcher {

    public static void dispatchStatus(Context context, int status) {
        switch(status) {
            // These statuses show no notification, but the event below is still posted.
            case -1:
            case 0:
                break;
            case 1:
                NotificationHelper.showDownloadAvailableNotification(context);
                break;
            case 2:
                NotificationHelper.showDownloadProgressNotification(context, null);
                break;
            case 3:
                NotificationHelper.showDownloadPausedNotification(context);
                break;
            case 4:
                NotificationHelper.showSomethingWentWrongNotification(context);
                break;
            case 5:
                NotificationHelper.showUpdatingDatabaseNotification(context);
                break;
            case 6:
                NotificationHelper.showIndexingNotification(context);
                break;
            // Status 7 shows only the optimizing notification; the complete notification of 8
            // clears all others, so it must wait for status 8 itself.
            case 7:
                NotificationHelper.showOptimizingNotification(context);
                break;
            case 8:
                NotificationHelper.showUpdateCompleteNotification(context);
                break;
            default:
                Logger.log("Unhandled status: %s", status);
                break;
        }
        // Posted for every status, unknown ones included; because it is sticky, it replaces the
        // previous UpdateStatusEvent held by EventBus.
        EventBus.getDefault().postSticky(new UpdateStatusEvent(status));
    }
}
