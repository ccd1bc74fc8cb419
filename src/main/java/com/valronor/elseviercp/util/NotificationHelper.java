/*
 * Posts and clears the app's notifications for content downloads, database updates, indexing and
 * search optimization, all on one silent, low-importance channel. Every show method reads the
 * user's show-notifications preference and posts nothing when it is off. Most show methods also
 * clear the download-progress slot before posting, so an old download message does not stay
 * behind. The download progress method keeps a builder and a timestamp in static fields shared
 * across calls: it builds the builder once and throttles later updates. Tapping any of these
 * notifications opens MainActivity, and some also carry an extra that asks for the updates screen.
 */
package com.valronor.elseviercp.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat.Builder;
import androidx.core.app.NotificationManagerCompat;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.application.AppStatus;
import com.valronor.elseviercp.pojo.event.DownloadProgressEvent;
import com.valronor.elseviercp.ui.MainActivity;

public class NotificationHelper {
	/**
	 * Channel id used by every builder here and by the channel created in getNotificationManager,
	 * so the two uses must stay equal.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "111111";
	/**
	 * Posting with an id that is already showing replaces that notification, so the
	 * download-available, paused, error and progress notices all take turns in the slot for this
	 * id.
	 */
	private static final int NOTIFICATION_DOWNLOAD_PROGRESS = 1000;
	private static final int NOTIFICATION_INDEXING = 2000;
	private static final int NOTIFICATION_UPDATE_COMPLETE = 3000;
	private static final int NOTIFICATION_UPDATING_DATABASE = 3000;
	private static final int NOTIFICATION_OPTIMIZING = 4000;

	private static final CharSequence channelName = "Clinical Pharmacology";

	/**
	 * Wall-clock time of the last posted progress update. It starts at 0, so the first progress
	 * call is never throttled.
	 */
	private static long lastProgressTime;
	/**
	 * Built on the first progress call and reused afterwards, so the title and tap action are set
	 * once while the text and bar change on each call.
	 */
	private static Builder progressBuilder;

	/**
	 * Removes only the notification holding the download-progress id; indexing, optimizing and
	 * update notices keep showing.
	 */
	public static void cancelNotification(Context context) {
		getNotificationManager(context).cancel(NOTIFICATION_DOWNLOAD_PROGRESS);
	}

	/**
	 * Returns the compat manager and, on Android 8 and above, first registers the channel that
	 * every builder here names.
	 */
	public static NotificationManagerCompat getNotificationManager(Context context) {
		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Runs on every use with the same id. Re-creating an existing channel does not reset
			// the importance it already has.
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
			// A null sound makes the channel silent, so frequent progress updates make no noise.
			channel.setSound(null, null);
			manager.createNotificationChannel(channel);
		}
		return manager;
	}

	@SuppressWarnings("ConstantConditions")
	public static void showIndexingNotification(Context context) {
		cancelNotification(context);

		// Check app settings
		if(!PreferenceHelper.isShowNotifications(context)) return;

		Intent intent = new Intent(context, MainActivity.class);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent for MainActivity with request code
		// 0 and makes a new one. The timeout removes this notice after 5 seconds even though it is
		// marked ongoing.
		Builder builder = new Builder(context, NOTIFICATION_CHANNEL_ID)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setSmallIcon(R.drawable.actionbar_cp_logo_white)
				.setContentTitle(context.getString(R.string.indexing_database))
				.setContentText(context.getString(R.string.this_may_take_a_couple_min))
				.setProgress(0, 0, true)
				.setOngoing(true)
				.setTimeoutAfter(5000)
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_DEFAULT);

		getNotificationManager(context).notify(NOTIFICATION_INDEXING, builder.build());
	}

	@SuppressWarnings("ConstantConditions")
	public static void showOptimizingNotification(Context context) {
		cancelNotification(context);

		// Check app settings
		if(!PreferenceHelper.isShowNotifications(context)) return;

		Intent intent = new Intent(context, MainActivity.class);
		// With only FLAG_IMMUTABLE, an existing matching pending intent is returned unchanged.
		// Matching means the same activity and request code 0, and extras are not compared, so any
		// extras from an earlier pending intent stay.
		Builder builder = new Builder(context, NOTIFICATION_CHANNEL_ID)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.setSmallIcon(R.drawable.actionbar_cp_logo_white)
				.setContentTitle(context.getString(R.string.optimizing_search))
				.setContentText(context.getString(R.string.this_may_take_a_couple_min))
				.setProgress(0, 0, true)
				.setOngoing(true)
				.setTimeoutAfter(5000)
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_DEFAULT);

		getNotificationManager(context).notify(NOTIFICATION_OPTIMIZING, builder.build());
	}

	@SuppressWarnings("ConstantConditions")
	public static void showDownloadAvailableNotification(Context context) {
		cancelNotification(context);

		// Check app settings
		if(!PreferenceHelper.isShowNotifications(context)) return;

		// Auto-update defaults to on, so this notice appears only after the user turns automatic
		// updates off.
		if(PreferenceHelper.isAutoUpdate(context)) return;

		showNotification(context, NOTIFICATION_DOWNLOAD_PROGRESS, R.string.download_available, R.string.settings_tap_to_begin);
	}

	@SuppressWarnings("ConstantConditions")
	public static void showUpdateCompleteNotification(Context context) {
		// Clears every notification from this app before the preference check, so the progress
		// notice goes away even when nothing new is posted.
		NotificationManagerCompat notificationManager = getNotificationManager(context);
		notificationManager.cancelAll();

		// Check app settings
		if(!PreferenceHelper.isShowNotifications(context)) return;

		// Nothing is posted while the app is in the foreground, but the cancelAll above has
		// already taken effect.
		if(AppStatus.isInForeground()) return;

		Intent intent = new Intent(context, MainActivity.class);
		Builder builder = new Builder(context, NOTIFICATION_CHANNEL_ID)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setSmallIcon(R.drawable.actionbar_cp_logo_white)
				.setContentTitle(context.getString(R.string.update_complete))
				.setContentText(context.getString(R.string.content_up_to_date))
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_DEFAULT);

		getNotificationManager(context).notify(NOTIFICATION_UPDATE_COMPLETE, builder.build());
	}

	public static void showSomethingWentWrongNotification(Context context) {
		cancelNotification(context);

		// Check app settings
		if(!PreferenceHelper.isShowNotifications(context)) return;

		showNotification(context, NOTIFICATION_DOWNLOAD_PROGRESS, R.string.settings_something_went_wrong, R.string.settings_tap_to_resume);
	}

	public static void showDownloadPausedNotification(Context context) {
		cancelNotification(context);

		// Check app settings
		if(!PreferenceHelper.isShowNotifications(context)) return;

		// In the foreground the slot is only cleared, because cancelNotification has already run.
		if(AppStatus.isInForeground()) return;

		showNotification(context, NOTIFICATION_DOWNLOAD_PROGRESS, R.string.download_notification_download_paused, R.string.settings_tap_to_resume);
	}

	@SuppressWarnings("ConstantConditions")
	public static void showUpdatingDatabaseNotification(Context context) {
		cancelNotification(context);

		// Check app settings
		if(!PreferenceHelper.isShowNotifications(context)) return;

		Intent intent = new Intent(context, MainActivity.class);
		Builder builder = new Builder(context, NOTIFICATION_CHANNEL_ID)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
				.setSmallIcon(R.drawable.actionbar_cp_logo_white)
				.setContentTitle(context.getString(R.string.updating_database))
				.setContentText(context.getString(R.string.this_may_take_a_couple_min))
				.setProgress(0, 0, true)
				.setOngoing(true)
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_DEFAULT);

		getNotificationManager(context).notify(NOTIFICATION_UPDATING_DATABASE, builder.build());
	}

	/**
	 * Update download progress notification
	 * @param context the context
	 * @param event the event
	 */
	@SuppressWarnings("ConstantConditions")
	public static void showDownloadProgressNotification(Context context, @Nullable DownloadProgressEvent event) {
		// Check app settings
		if(!PreferenceHelper.isShowNotifications(context)) return;

		// Calls within 500 ms of the last posted update are dropped. For example, after a post at
		// 10000 ms, a call at 10300 returns early and a call at 10600 posts.
		long progressTime = System.currentTimeMillis();
		// Throttle progress updates
		if((progressTime - lastProgressTime) < 500L) return;

		// First call only: builds a minimum-priority, ongoing builder with a fixed title and tap
		// action.
		if(progressBuilder == null) {
			progressBuilder = new Builder(context, NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(R.drawable.actionbar_cp_logo_white)
					.setPriority(Notification.PRIORITY_MIN)
					.setOngoing(true);
			// Clears whatever currently holds the download-progress slot, such as a paused or
			// error notice, before the first progress post.
			cancelNotification(context);
			Intent intent = new Intent(context, MainActivity.class);
			// When the main database exists, the tap asks MainActivity for the updates screen.
			// setFlags replaces any flags already on the intent.
			if(StorageUtils.hasMainDatabase(context)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("GO_TO_UPDATES_KEY", true);
			}
			// FLAG_UPDATE_CURRENT writes this intent's extras into an existing matching pending
			// intent, so the updates-screen extra takes effect even if one already exists.
			progressBuilder
					.setContentTitle(context.getString(R.string.download_notification_progress_prefix))
					.setContentIntent(
							PendingIntent.getActivity(
									context,
									0,
									intent,
									PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
							)
					);
		}

		if(event != null) {
			// The percent is computed as a double and then truncated. For example, 250 of 1000
			// bytes gives 25, and 999 of 1000 gives 99.9, which shows as 99.
			double downloadPercent = (double) event.downloaded / event.total * 100;
			// Sizes use base-1000 units. For example, 1500000 bytes reads "1.50 MB".
			String progressText = StringUtils.formatFileSize(event.downloaded, true)
					+ context.getString(R.string.download_notification_progress_middle)
					+ StringUtils.formatFileSize(event.total, true);
			progressBuilder.setContentText(progressText).setProgress(100, (int) downloadPercent, false);
		} else {
			// A null event shows an indeterminate bar with the generic wait text.
			progressBuilder
					.setContentText(context.getString(R.string.this_may_take_a_couple_min))
					.setProgress(0, 0, true);
		}

		getNotificationManager(context).notify(NOTIFICATION_DOWNLOAD_PROGRESS, progressBuilder.build());
		// Stamped only after a post, so dropped or preference-blocked calls do not move the
		// throttle window.
		lastProgressTime = progressTime;
	}

	/**
	 * A plain notification that opens the app, on the Updates screen once content is installed.
	 */
	private static void showNotification(Context context, int id, int title, int smallText) {
		Intent intent = new Intent(context, MainActivity.class);
		// The updates-screen extra is added only once the main database exists; before that, the
		// tap just opens MainActivity.
		if(StorageUtils.hasMainDatabase(context)) {
			intent.putExtra("GO_TO_UPDATES_KEY", true);
		}
		// FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent for MainActivity
		// with request code 0, so the tap reflects the current database state.
		Builder builder = new Builder(context, NOTIFICATION_CHANNEL_ID)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setSmallIcon(R.drawable.actionbar_cp_logo_white)
				.setContentTitle(context.getString(title))
				.setContentText(context.getString(smallText))
				.setAutoCancel(true)
				.setPriority(Notification.PRIORITY_DEFAULT);

		getNotificationManager(context).notify(id, builder.build());
	}
}
