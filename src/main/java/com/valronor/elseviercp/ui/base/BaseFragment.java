package com.valronor.elseviercp.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valronor.elseviercp.application.ElsevierApplication;
import com.valronor.elseviercp.callbacks.ScreenListener;
import com.valronor.elseviercp.callbacks.SelectableItem;
import com.valronor.elseviercp.pojo.event.BackPressedEvent;
import com.valronor.elseviercp.pojo.event.NavMenuClickedEvent;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.KeyboardUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseFragment extends Fragment
		implements SelectableItem
{
	private View rootView;

	public void setBottomNavVisible(boolean visible)
	{
		// The cast assumes the host activity is a MainActivity.
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivity.setBottomNavVisible(visible);

	}

	public ScreenListener navigator;

	/**
	 * Helper method to return the ActionBar
	 *
	 * @return The ActionBar. null if one doesn't exist.
	 */
	public ActionBar getActionBar()
	{
		// The cast assumes the host activity is an AppCompatActivity.
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	public void onBackPressed()
	{
		// navigator is assigned in onActivityCreated, so back handling relies on that having run.
		navigator.dismiss();
	}

	/**
	 * Refreshes the ActionBar for this fragment.
	 */
	public void onNavMenuClicked()
	{
		refreshActionBar();
	}

	/**
	 * Shows or hides the ActionBar as needed and applies
	 * this fragment's styling to it.
	 */
	protected void refreshActionBar()
	{
		// refreshActionBar and updateActionBarSilently both assume the activity has an action bar.
		ActionBar ab = getActionBar();

		//Show/hide the actionBar, as needed:
		if (hidesActionBar() && ab.isShowing())
		{
			ab.hide();
		}
		else if (!hidesActionBar() && !ab.isShowing())
		{
			ab.show();
		}

		//configure the actionBar:
		configureActionBar(ab);
	}

	/**
	 * Like {@link #refreshActionBar()}, with the action bar's animation
	 * switched off during the update and back on afterwards.
	 */
	protected void updateActionBarSilently()
	{
		ActionBar ab = getActionBar();

		// The show/hide animation is switched off only while the action bar is shown or hidden and
		// configured.
		KeyboardUtils.setActionBarAnimation(getActivity(), false);

		//Show/hide the actionBar, as needed:
		if (hidesActionBar() && ab.isShowing())
		{
			ab.hide();
		}
		else if (!hidesActionBar() && !ab.isShowing())
		{
			ab.show();
		}

		//configure the actionBar:
		configureActionBar(ab);
		KeyboardUtils.setActionBarAnimation(getActivity(), true);
	}

	/**
	 * Method called to determine whether or not this fragment
	 * hides the ActionBar.
	 *
	 * @return <code>true</code> if the fragment should hide the ActionBar.
	 * <code>false</code> otherwise.
	 */
	public boolean hidesActionBar()
	{
		return false;
	}

	/**
	 * @return <code>true</code> if this fragment shows navigation.
	 */
	public boolean showsNavigation()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The action bar is configured before navigator is assigned, so configureActionBar
		// overrides must not use navigator.
		onNavMenuClicked();
		navigator = ((MainActivity) getActivity()).navigator;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returns the root view kept from an earlier onViewCreated, or null the first time.
		// Subclasses inflate only on null, as AdrReportFragment does.
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// The kept root view is detached from its old container so it can be added again when the
		// view is recreated. Android refuses to add a view that still has a parent.
		if (this.rootView != null && this.rootView.getParent() != null)
		{
			((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
		}

		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Watched only once the fragment itself is destroyed: after onDestroyView it may still
		// live on the back stack.
		//watch the fragment for leaks
		ElsevierApplication.getRefWatcher(getActivity()).watch(this);
	}

	@Subscribe
	public void onEvent(BackPressedEvent bpe)
	{
		//Drop the back pressed if we're not running
		if (isResumed() == false) return;

		// Back presses arriving while this fragment is not resumed are dropped, so only the
		// visible fragment handles them.
		onBackPressed();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		//register with the bus so this fragment
		//gets notified when particular events occur
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		//deregister from the bus
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState)
	{
		//Save the root view for next time, if it doesn't exist yet:
		if (this.rootView == null) this.rootView = rootView;

		// Every fragment shows the bottom navigation when its view is created.
		setBottomNavVisible(true);

		super.onViewCreated(this.rootView, savedInstanceState);
	}


	/**
	 * Sets the ActionBar to the default state.
	 * Subclasses may override this to apply their own configuration.
	 */
	protected void configureActionBar(ActionBar ab)
	{
		//Set the correct flags, in one call:
		ActionBarStyler.configureDisplay(ab, true, true, true, true, false);

		//Clear out any custom styling:
		ActionBarStyler.clearStyle(ab);

		//Clear out the title:
		ActionBarStyler.setTitle(ab, "");

		//show a "back" button as the nav button icon
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}


	/**
	 * Handle someone tapping the nav menu button.
	 */
	@Subscribe
	public void onEvent(NavMenuClickedEvent e)
	{
		onNavMenuClickedDefault();
	}

	/**
	 * Called when the nav menu button is tapped.
	 * Does nothing by default.
	 */
	public void onNavMenuClickedDefault()
	{
	}
}
