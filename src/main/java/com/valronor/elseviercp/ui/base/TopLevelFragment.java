package com.valronor.elseviercp.ui.base;

import androidx.appcompat.app.ActionBar;

import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.util.ActionBarStyler;

public class TopLevelFragment extends BaseFragment
{
	private boolean homeButtonEnabled = false;

	@Override
	protected void configureActionBar(ActionBar ab)
	{
		//Set the correct flags, in one call:
		ActionBarStyler.configureDisplay(ab, true, true, true, true, false);

		//Clear out any custom styling:
		ActionBarStyler.clearStyle(ab);

		//Clear out the title:
		ActionBarStyler.setTitle(ab, "");

		// Top-level screens show no up arrow and no home button, unlike BaseFragment, which
		// enables the up arrow.
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(false);

	}

	public void setHomeButtonEnabled(boolean homeButtonEnabled)
	{
		this.homeButtonEnabled = homeButtonEnabled;
	}

	/**
	 * Back from a top-level screen always goes to Home instead of dismissing, as BaseFragment
	 * does.
	 */
	@Override
	public void onBackPressed()
	{
		// Go back to the Home screen.
		navigator.selectItem(HomeFragment.TAG, true);
	}

	public boolean getHomeButtonEnabled()
	{
		return homeButtonEnabled;
	}
}
