package com.valronor.elseviercp.download;

import android.content.Context;

import com.valronor.elseviercp.util.NotificationHelper;
import com.valronor.elseviercp.pojo.event.UpdateStatusEvent;

import org.greenrobot.eventbus.EventBus;

import com.valronor.elseviercp.util.log.Logger;

public final class StatusDispatcher {

    /**
     * Shows the notification for a status and then always posts an UpdateStatusEvent. Statuses -1
     * and 0 show nothing but are still posted. Unknown values are logged and posted.
     */
    public static void dispatchStatus(Context context, int status) {
        switch(status) {
            case -1:
            case 0:
                break;
            case 1:
                NotificationHelper.showDownloadingNotification(context);
                break;
            case 2:
                NotificationHelper.showProgressNotification(context, null);
                break;
            case 3:
                NotificationHelper.showPausedNotification(context);
                break;
            case 4:
                NotificationHelper.showFailedNotification(context);
                break;
            case 5:
                NotificationHelper.showCompletedNotification(context);
                break;
            case 6:
                NotificationHelper.showIndexingNotification(context);
                break;
            // Status 7 shows the search-index notification, then falls through so the installing
            // notification replaces it.
            case 7:
                NotificationHelper.showSearchIndexNotification(context);
                // no break: also runs case 8
            case 8:
                NotificationHelper.showInstallingNotification(context);
                break;
            default:
                Logger.log("Unhandled status: %s", status);
                break;
        }
        EventBus.getDefault().post(new UpdateStatusEvent(status));
    }
}
