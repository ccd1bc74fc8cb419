/*
 * Drives the first-run screen that puts the app's data on the device. It either updates an
 * existing database or starts a fresh download, choosing by Wi-Fi, mobile data and a stored
 * temporary-cellular flag, and it asks the user through dialogs when it cannot decide alone.
 * Progress arrives as local broadcasts, which are received only between onResume and onPause. Each
 * broadcast redraws the progress bar, the size text, a time estimate kept in static fields, and
 * the continue button. Two containers alternate: a start-download panel, and a progress panel with
 * an auto-scrolling three-page carousel.
 */
package com.valronor.elseviercp.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.download.DataDownloader;
import com.valronor.elseviercp.download.DownloadHelper;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.settings.firsttimeuser.ViewPagerDots;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.DownloadPolicy;
import com.valronor.elseviercp.util.PreferenceHelper;
import com.valronor.elseviercp.util.ProgressHelper;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Locale;

public class FirstTimeUserFragment extends BaseFragment{
	public static final String TAG = FirstTimeUserFragment.class.getName();
	/**
	 * Each dialog field keeps only the most recently shown dialog of its kind. connectionDialog is
	 * shared by the network-error and no-Wi-Fi dialogs. The show methods dismiss the old dialog
	 * first so two never stack, and dismissAllDialogs closes them all when the view is destroyed.
	 */
	private AlertDialog cancelDialog;
	private AlertDialog connectionDialog;
	private AlertDialog stoppedDialog;
	/**
	 * Set in onCreateView. The progress receiver reads it without a check, so it must be non-null
	 * before the receiver is registered in onResume.
	 */
	private View rootView;
	private ProgressBar downloadProgressBar;
	/**
	 * True while the finished layout is showing: continue button visible, carousel hidden, white
	 * bar. If a later broadcast reports progress short of the total, the receiver restores the
	 * normal layout once and clears this flag.
	 */
	private boolean continueShown;
	
	/**
	 * Supplies one inflated page per carousel string and owns the timer that pages through them.
	 * The timer keeps rescheduling itself while the fragment's view exists, so onPause must stop
	 * it.
	 */
	private class CarouselAdapter extends PagerAdapter {
		private int[] carouselTextIds = {
				R.string.carousel_content_1,
				R.string.carousel_content_2, 
				R.string.carousel_content_3, 
			};

		/**
		 * Created in onCreateView on the main thread, so the posted task runs on the UI thread,
		 * where the ViewPager may be touched.
		 */
		private Handler handler = new Handler();
		
		// Advances the carousel one page, wrapping to the first page, every 15 seconds
		private Runnable autoScrollTask = new Runnable() {
			@Override
			public void run() {
				// The pager is null once the fragment has no view. Returning without reposting
				// ends the scroll loop.
				ViewPager pager = getViewPager();
				if (pager == null) {
					return;
				}
 
				// Index 2 is the last of the three pages.
				if (pager.getCurrentItem() == carouselTextIds.length-1) {
					pager.setCurrentItem(0);
				} else {
					pager.setCurrentItem(pager.getCurrentItem() + 1, true);
				}
				handler.postDelayed(this, 5 * 3000);
			}
		};
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object returned by instantiateItem is the page view itself, so it can be removed
			// directly.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return carouselTextIds.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View item = View.inflate(container.getContext(), R.layout.layout_carousel_page, null);
			TextView mainText = (TextView) item.findViewById(android.R.id.text1);
			// Position indexes carouselTextIds, so it must stay below getCount().
			mainText.setText(getString(carouselTextIds[position]));
			item.setTag(position);
			container.addView(item);
			return item;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// An identity check is enough because instantiateItem returns the view as its key
			// object.
			return view == object;
		}
		
		public void startAutoScroll() {
			// Removing any pending run first keeps repeated onResume calls from starting two loops
			// in parallel.
			this.stopAutoScroll();
			this.handler.postDelayed(this.autoScrollTask, 3000 * 5);
		}
		
		public void stopAutoScroll() {
			this.handler.removeCallbacks(this.autoScrollTask);
		}
	}

	/**
	 * Does nothing while a download is already active, so repeated calls from onResume and from
	 * the start button do no harm. Otherwise the first matching branch wins: existing database,
	 * then Wi-Fi, then no network at all, then cellular only.
	 */
	private void startDownload() {
		if (DataDownloader.hasActiveDownloads()) {
			return;
		}

		// A non-null handle from getDatabase is taken to mean the data is already on the device.
		boolean dbExists = DatabaseManager.getDatabase(getActivity(), "MainDB.db") != null;
		
		//if database exists just update it
		if (dbExists) {
			DataDownloader.finalizeUpdateTimestamp(getActivity());
			PreferenceHelper.clearLastDownloadedResponse(getActivity());
			// The update path runs in the host activity, so this cast requires the fragment to be
			// hosted by MainActivity.
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.startDatabaseUpdate();
		} else if (DownloadPolicy.isWifiConnected(getActivity())) {
			showDownloadProgress();
			DownloadHelper.startDownload(getActivity(), true);
		} else if (!DownloadPolicy.isNetworkConnected(getActivity())) {
			showStartDownload();
			showNetworkErrorDialog();
		}	else {
			// The flag means the user already accepted cellular data in the no-Wi-Fi dialog, so
			// the download goes ahead without asking again. The cancel prompt removes the flag.
			if (PreferenceStore.getBoolean(getActivity(), "TEMPORARY_UPDATE_OVER_CELLULAR_KEY")) {
				showDownloadProgress();
				DownloadHelper.startDownloadInternal(getActivity(), true, null, true);
				HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
				builder.setCategory(getString(R.string.ga_category_download_initial))	.setAction(getString(R.string.ga_action_choseTemporarilyUseCellular));					
				AnalyticsTracker.sendEvent(getActivity(), builder);
			} else {
				showNoWifiDialog();
			}
		}
	}
	
	private void dismissCancelDialog() {
		dismissDialog(cancelDialog);
	}
	
	private void dismissStoppedDialog() {
		dismissDialog(stoppedDialog);
	}
	
	private void dismissConnectionDialog() {
		dismissDialog(connectionDialog);
	}
	
	private void dismissAllDialogs() {
		dismissCancelDialog();
		dismissConnectionDialog();
		dismissStoppedDialog();
	}
	
	private synchronized void showCancelPrompt() {
		dismissCancelDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.cancel_download_prompt));
		builder.setPositiveButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling records a manual cancel and drops the temporary cellular consent, so
				// the next start on mobile data asks again. The start button clears the manual
				// flag.
				PreferenceStore.setBoolean(getActivity(), "MANUALLY_CANCEL_UPDATE_KEY", true);
				PreferenceStore.remove(getActivity(), "TEMPORARY_UPDATE_OVER_CELLULAR_KEY");
				DataDownloader.cancelAll(getActivity(), getString(R.string.ga_label_cancelled));
				showStartDownload();
			}
		});
		// Resume leaves the download untouched and only closes the dialog.
		builder.setNegativeButton(getString(R.string.button_resume), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {};
		});
		cancelDialog = builder.show();
	}
	
	/**
	 * Receives the DOWNLOAD_PROGRESS action. An error broadcast goes to handleDownloadError and
	 * nothing else happens. Any other broadcast switches to the progress panel and closes the
	 * stopped and connection dialogs.
	 */
	BroadcastReceiver progressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent i) {
			boolean hadError = i.getBooleanExtra("DownloadError", false);
			if (hadError) {
				handleDownloadError();
				return;
			} 

			showDownloadProgress();
			dismissStoppedDialog();
			dismissConnectionDialog();
			
			// Defaults apply when extras are missing: a zero total leaves the bar's percentage
			// untouched, and -1 means no time estimate.
			long total = 0;
			long progressTotal = 0;
			boolean showProgressBar = false;
			boolean isFinished = false;
			boolean successfulFinish = false;
			long remainingTimeInMillis = -1;

			if (i != null) {
				total = i.getLongExtra("total", 0);
				progressTotal = i.getLongExtra("progressTotal", 0);
				showProgressBar = i.getBooleanExtra("showProgressBar", false);
				remainingTimeInMillis = i.getLongExtra("remainingTimeInMillis", -1);
				// The estimate computed here replaces whatever value the broadcast carried.
				remainingTimeInMillis = estimateRemainingMillis(progressTotal, total);
				isFinished = i.getBooleanExtra("isFinished", false);
				successfulFinish = i.getBooleanExtra("successfulProcessing", false);
			}

			if (total > 0) {
				// Multiplying before dividing keeps integer precision. For example, 30 MiB of 120
				// MiB gives 3,145,728,000 / 125,829,120 = 25.
				downloadProgressBar.setProgress((int) ((progressTotal * 100) / total));
			}

			TextView progressTextView = (TextView) rootView.findViewById(R.id.first_time_user_status_textview);
			// The size is reset on every broadcast because the finished branch enlarges it to 20
			// sp.
			progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			if (showProgressBar && !isFinished) {
				// Byte counts are shown as whole mebibytes rounded by %.0f; for example,
				// 52,428,800 bytes prints as 50.
				progressTextView.setText(getString(R.string.download_progress_beginning) +
						String.format(Locale.getDefault(), "%.0f", (float) progressTotal / 1024 / 1024) +
						getString(R.string.download_progress_middle) +
						String.format(Locale.getDefault(), "%.0f", (float) total / 1024 / 1024) + 
						getString(R.string.download_progress_end));
			} else if (isFinished) {
				progressTextView.setText(getString(R.string.download_completed_message));
				progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				// The cancel button is hidden once finished. The reset branch below shows it
				// again.
				rootView.
					findViewById(R.id.first_time_user_download_cancel_button).
						setVisibility(View.GONE);
			} else {
				progressTextView.setText("");
			}

			// Two cases return the screen to the start panel with every progress field cleared: a
			// failed finish, or a broadcast that is neither finished nor showing progress. Both
			// skip the estimate and continue-button steps.
			if ((isFinished && !successfulFinish) || (!isFinished && !showProgressBar)) {
				showStartDownload();

				progressTextView.setText("");
				downloadProgressBar.setProgress(0);
				rootView.findViewById(R.id.first_time_user_download_cancel_button).setVisibility(View.VISIBLE);

				TextView timeView = (TextView) rootView.findViewById(R.id.first_time_user_estimated_time_left_textview);
				timeView.setText("");
				timeView.setVisibility(View.VISIBLE);

				TextView unitView = (TextView) rootView.findViewById(R.id.first_time_user_estimated_time_left_unit_textview);
				unitView.setText("");
				unitView.setVisibility(View.VISIBLE);

				return;
			}

			// A value of -1 means no full step has passed since the last estimate, so the previous
			// estimate stays on screen.
			if (remainingTimeInMillis >= 0) {
				int remainingTimeInSeconds = (int) (remainingTimeInMillis / 1000.0f);	
				int remainingTimeInMinutes = 0;

				if (remainingTimeInSeconds > 60) {
					// Rounds to the nearest minute: 150 s gives (150+30)/60 = 3. At 60 s or less
					// the value stays in seconds, so exactly 60 shows as 60 seconds.
					remainingTimeInMinutes = (int) ((remainingTimeInSeconds + 30) / 60.0f);
				}

				SpannableString estimatedTimeSpannedString = new SpannableString(Integer.toString(remainingTimeInMinutes > 0 ? remainingTimeInMinutes : remainingTimeInSeconds));
				String unitString;

				// The singular or plural unit is chosen from the same number that is displayed.
				if (remainingTimeInMinutes == 1) {
					unitString = getString(R.string.download_time_left_minute);
				} else if (remainingTimeInMinutes > 1) {
					unitString = getString(R.string.download_time_left_minutes);
				} else if (remainingTimeInSeconds == 1) {
					unitString = getString(R.string.download_time_left_second);
				} else {					
					unitString = getString(R.string.download_time_left_seconds);
				}

				// Only the number is drawn in the font family named "thin"; the unit text keeps
				// its own style.
				estimatedTimeSpannedString.setSpan(new TypefaceSpan("thin"), 0, estimatedTimeSpannedString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				((TextView) rootView.findViewById(R.id.first_time_user_estimated_time_left_textview)).setText(estimatedTimeSpannedString);
				((TextView) rootView.findViewById(R.id.first_time_user_estimated_time_left_unit_textview)).setText(unitString);					
			}

			//if progress complete, show 'continue' button
			if (total > 0 && total == progressTotal) {
				continueShown = true; //set the shown state to 'shown'
				
				//show continue button
				final Button continueButton = (Button) rootView.findViewById(R.id.first_time_user_continue_button);
				continueButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						navigator.selectItem(HomeFragment.TAG, false);
					}
				});
				continueButton.setVisibility(View.VISIBLE);
				//hide carousel
				rootView.findViewById(R.id.first_time_user_viewpager_layout).setVisibility(View.GONE);
				//hide 'estimated time left' text
				rootView.findViewById(R.id.first_time_user_estimated_time_left_textview).setVisibility(View.GONE);
				rootView.findViewById(R.id.first_time_user_estimated_time_left_unit_textview).setVisibility(View.GONE);
				//make progress bar white				
				downloadProgressBar.setProgressDrawable(new ColorDrawable(getActivity().getResources().getColor(android.R.color.white)));
			} else if (continueShown) { //if download is restarted, make sure everything is visible
				continueShown = false; //mark as not 'shown'
				
				//if 'continue' button is visible, hide it
				rootView.findViewById(R.id.first_time_user_continue_button).setVisibility(View.GONE);
				//show viewpager
				rootView.findViewById(R.id.first_time_user_viewpager_layout).setVisibility(View.VISIBLE);
				//show 'estimated time left' text
				rootView.findViewById(R.id.first_time_user_estimated_time_left_textview).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.first_time_user_estimated_time_left_unit_textview).setVisibility(View.VISIBLE);
				//use default progress bar appearance
				downloadProgressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
			}
		}
	};
	/**
	 * 5 MiB = 5,242,880 bytes. A new estimate is produced only after at least this much more data
	 * has arrived.
	 */
	private static long PROGRESS_STEP_BYTES = 5 * 1024 * 1024;
	/**
	 * These fields are static, so the estimator's state is shared by every instance of the
	 * fragment and survives view recreation. onCreateView resets the time to -1 to restart it.
	 */
	private static long lastUpdateTimeMillis = -1;
	private static long lastProgressBytes = -1;

	// Estimates the remaining time from the time the last PROGRESS_STEP_BYTES took; -1 until a full step has passed
	private static synchronized long estimateRemainingMillis(long bytesComplete, long bytesTotal) {
		// The first call after a reset only records a starting point. Because bytesComplete then
		// equals lastProgressBytes, that call always falls through to -1.
		if (-1 == lastUpdateTimeMillis) {
			lastUpdateTimeMillis = System.currentTimeMillis();
			lastProgressBytes = bytesComplete;
		}
		if (bytesComplete >= (lastProgressBytes + PROGRESS_STEP_BYTES)) {
			long currentTimeMillis = System.currentTimeMillis();

			// Multiplies the time the last step took by the number of whole steps still to go;
			// integer division drops any partial step. Example: 4,000 ms per step with 52 MiB left
			// gives 10 steps, so 40,000 ms.
			long remainingMillis = ((currentTimeMillis - lastUpdateTimeMillis)
					* ((bytesTotal - bytesComplete) / PROGRESS_STEP_BYTES));

			// The new baseline is the current byte count, not the old baseline plus one step, so
			// any overshoot is not carried forward.
			lastProgressBytes = bytesComplete;
			lastUpdateTimeMillis = currentTimeMillis;
			return remainingMillis;
		} else {
			return -1;
		}
	}

	/**
	 * Closes both other connection-related dialogs first and stores the new one in
	 * connectionDialog.
	 */
	private synchronized void showNetworkErrorDialog() {
		dismissConnectionDialog();
		dismissStoppedDialog();
		connectionDialog = ProgressHelper.showAlertDialog(getActivity(), 
				getString(R.string.alert_error_title), 
				getString(R.string.alert_network_error_message));
	}
	
	/**
	 * OK stores the temporary cellular consent that startDownload, handleDownloadError and
	 * resumeDownload check, then starts the download over cellular. Cancel returns to the start
	 * panel.
	 */
	private synchronized void showNoWifiDialog() {
		dismissStoppedDialog();
		dismissConnectionDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.download_no_wifi_title));
		builder.setMessage(getString(R.string.download_no_wifi_message));
		builder.setPositiveButton(getString(R.string.button_ok_uppercase), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				showDownloadProgress();
				PreferenceStore.setBoolean(getActivity(), "TEMPORARY_UPDATE_OVER_CELLULAR_KEY", true);
				DownloadHelper.startDownloadInternal(getActivity(), true, null, true);
			}
		});
		builder.setNegativeButton(getString(R.string.button_cancel_uppercase), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showStartDownload();
			}
		});
		connectionDialog = builder.show();
	}

	private ViewPager getViewPager() {
		// Returns null when the fragment has no view, either before creation or after destruction.
		if (getView() == null) {
			return null;
		}
		return (ViewPager) getView().findViewById(R.id.first_time_user_viewpager);
	}

	@Override
	public boolean hidesActionBar() {
		return true;
	}
	
	@Override
	public boolean showsNavigation() {
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class may return an existing view. The layout is inflated and wired only when
		// it returns null, so listener setup runs once per new view.
		rootView = super.onCreateView(inflater, container, savedInstanceState);

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.first_time_user_fragment, container, false);	

			Button cancelButton = (Button) rootView.findViewById(R.id.first_time_user_download_cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCancelPrompt();
				}
			});

			downloadProgressBar = (ProgressBar) rootView.findViewById(R.id.first_time_user_download_progressbar);
			CarouselAdapter adapter = new CarouselAdapter();
			ViewPagerDots viewPagerDot = (ViewPagerDots) rootView.findViewById(R.id.first_time_user_viewpager_dots);
			ViewPager pager = (ViewPager) rootView.findViewById(R.id.first_time_user_viewpager);
			pager.setAdapter(adapter);
			// A negative margin makes neighbouring pages overlap; at density 2.0, -24 dp becomes
			// -48 px.
			pager.setPageMargin(dpToPx(getActivity(), -24));
			// A limit of three keeps all three carousel pages alive at once, so none are rebuilt
			// while scrolling.
			pager.setOffscreenPageLimit(3);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int pageScrollState) {
					// Only the start of a user drag is counted. The auto-scroll timer changes
					// pages without dragging, so it sends no event.
					if (pageScrollState == ViewPager.SCROLL_STATE_DRAGGING ) {
						HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder();
						builder.setAction(getString(R.string.ga_action_marketingPanelSwiped));	
						AnalyticsTracker.sendEvent(getActivity(), builder);
					}
				}
			});
			viewPagerDot.setViewPager(pager);

			Button startDownloadButton = (Button) rootView.findViewById(R.id.start_download_start_download_button); 
			startDownloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the manual-cancel flag set by the cancel prompt before starting
					// again.
					PreferenceStore.remove(getActivity(), "MANUALLY_CANCEL_UPDATE_KEY");
					// The progress panel appears at once. startDownload switches back to the start
					// panel if no network is available.
					showDownloadProgress();
					startDownload();
				}
			});
		}

		//Hard reset, old time means long ETA!
		lastUpdateTimeMillis = -1;

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setBottomNavVisible(false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes any dialogs still open so they don't outlive the view they act on.
		dismissAllDialogs();
	}

	@Override
	public void onPause() {
		// Broadcasts sent while paused are missed; onResume re-reads the download state instead.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
		//stop carousel auto scroll
		((CarouselAdapter)this.getViewPager().getAdapter()).stopAutoScroll();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The panel is chosen from the downloader's current state, because progress broadcasts
		// sent while paused were not received.
		if (DataDownloader.hasActiveDownloads()) {
			showDownloadProgress();
		} else {
			showStartDownload();
		}
		AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_InitialDownload));
		IntentFilter filter = new  IntentFilter("com.valronor.DOWNLOAD_PROGRESS");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, filter);
		// startDownload returns early if a download is already active, so resuming mid-download
		// only re-attaches the receiver and the timer.
		startDownload();
		//start carousel auto scroll
		((CarouselAdapter)this.getViewPager().getAdapter()).startAutoScroll();
	}

	private void showDownloadProgress() {
		// Requires getView() to be non-null. The two containers are exclusive: one is GONE
		// whenever the other is VISIBLE.
		final View startDownloadView = getView().findViewById(R.id.start_download_view);
		final View firstTimeUserView = getView().findViewById(R.id.first_time_user_view);
		startDownloadView.setVisibility(View.GONE);
		firstTimeUserView.setVisibility(View.VISIBLE);
	}
	
	private void showStartDownload() {
		final View startDownloadView = getView().findViewById(R.id.start_download_view);
		final View firstTimeUserView = getView().findViewById(R.id.first_time_user_view);
		startDownloadView.setVisibility(View.VISIBLE);
		firstTimeUserView.setVisibility(View.GONE);
	}

	/**
	 * Accepts null and already-dismissed dialogs, so the dismiss helpers can run before any dialog
	 * was created.
	 */
	private static void dismissDialog(AlertDialog dialog) {
        if (isDialogShowing(dialog)) {
            dialog.dismiss();
        }
    }
    
    private static boolean isDialogShowing(AlertDialog dialog) {
        return dialog != null && dialog.isShowing();
    }
    
    /**
     * applyDimension returns a float, and the int cast truncates toward zero; for example, -24 dp
     * at density 1.5 gives -36.
     */
    public static int dpToPx(Context context, int dp) {
	    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}
    
	/**
	 * Tries to recover on its own first. Over Wi-Fi it restarts. Over cellular it restarts if
	 * consent was already given, or asks for consent. Only with no connection does it show a
	 * resume/cancel dialog.
	 */
	private void handleDownloadError() {
		final Activity activity = getActivity();

		if (DownloadPolicy.isWifiConnected(getActivity())) {
			DownloadHelper.startDownload(activity, true);
		} else if (DownloadPolicy.isMobileConnected(getActivity())){
            if (PreferenceStore.getBoolean(activity, "TEMPORARY_UPDATE_OVER_CELLULAR_KEY")) {
                showDownloadProgress();
                DownloadHelper.startDownloadInternal(activity, true, null, true);
            } else {
            	showNoWifiDialog();
            }
		} else {
			// A BadTokenException, raised when the activity's window is gone, is swallowed, and
			// then no dialog is shown.
			try {
				//show resume/cancel dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(getString(R.string.download_stopped_error_message));
				builder.setPositiveButton(getString(R.string.button_resume), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {								
						resumeDownload(activity);
					}
				});
				builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showStartDownload();
						// This error notice is not stored in any field, so dismissAllDialogs does
						// not close it.
						ProgressHelper.showAlertDialog(activity, null, getString(R.string.download_download_error));
					}
				});
				stoppedDialog = builder.show();					
			} catch (WindowManager.BadTokenException e) {}
		}
	}

	/**
	 * Ignores current connectivity. With stored cellular consent it restarts at once; otherwise it
	 * asks through the no-Wi-Fi dialog.
	 */
	private void resumeDownload(Context context) {
		if (PreferenceStore.getBoolean(getActivity(), "TEMPORARY_UPDATE_OVER_CELLULAR_KEY")) {
			showDownloadProgress();					
			DownloadHelper.startDownloadInternal(getActivity(), true, null, true);
		} else {
			showNoWifiDialog();
		}
	}
}
