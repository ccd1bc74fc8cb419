/*
 * Renders the monograph's MechanismOfAction text as styled HTML in a WebView. refreshContent reads
 * the text directly from the monograph with no database query, so the fragment's view must already
 * exist when it is called.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;

public class MonographMechanismFragment extends MonographTypeFragment {

    @Override
    protected void refreshContent() {
        WebView webView = (WebView) getView().findViewById(R.id.mechanism_of_action_body);
        webView.loadDataWithBaseURL("file:///android_asset/",
                KeyboardUtils.buildStyledHtml("MechanismOfAction", monograph.MechanismOfAction),
                "text/html", "UTF-8", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.monograph_mechanism_of_action_fragment, container, false);
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_MechanismOfAction));
    }

    @Override
    public int getTabPosition() {
        return 2;
    }
}
