/*
 * Shows one administration route's name and detail text, both taken from the arguments bundle that
 * the list fragment fills when a route is tapped. The name goes into a TextView. The detail is
 * wrapped into styled HTML by KeyboardUtils.buildStyledHtml and loaded into a WebView with the
 * app's asset folder as base URL, so relative references in that HTML resolve against bundled
 * assets. Back removes this fragment from the parent's child manager.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;

import java.util.List;

public class AdministrationDetailFragment extends MonographFragment {
	/**
	 * Tag under which the list fragment places this fragment in the parent's subfragment
	 * container.
	 */
	public static final String TAG = AdministrationDetailFragment.class.getName();

	@Override
	public void onBackPressed() {
		// Removes this fragment from the container's child manager, the manager the list
		// fragment added it to.
		getParentFragment().getChildFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The layout is built and filled only when the superclass returns no view; otherwise that
		// view is returned unchanged and the arguments are never read.
		if (v == null) {
			v = inflater.inflate(R.layout.monograph_administration_detail_fragment, null, false);
			// Arguments must be set before the view is created, under the same two keys the list
			// fragment writes.
			Bundle args = getArguments();
			String route = args.getString("ADMINISTRATION_ROUTE_NAME");
			String rawDetail = args.getString("ADMINISTRATION_ROUTE_DETAIL");
			
			TextView routeTextView = (TextView) v.findViewById(R.id.monograph_administration_detail_title);
			routeTextView.setText(route);
			
			WebView detail = (WebView)v.findViewById(R.id.monograph_administration_detail_detail);
			String formattedDetail = KeyboardUtils.buildStyledHtml("Administration", rawDetail);
			detail.loadDataWithBaseURL("file:///android_asset/", formattedDetail, "text/html", "UTF-8", null);			
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentManager fm = getFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		
		// The screen is tracked on every resume, including returns from the background.
		AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_AdministrationDetail));
	}

	@Override
	public int getTabPosition() {
		return 5;
	}

}
