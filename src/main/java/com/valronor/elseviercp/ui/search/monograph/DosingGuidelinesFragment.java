/*
 * Fills the dosing tab's three WebViews with the monograph's dose limits, hepatic text and renal
 * text, each turned into styled HTML by KeyboardUtils.buildStyledHtml under the DoseLimits key. A
 * button swaps in MonographIndicationsFragment through the host, and each resume logs a screen
 * view.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;

public class DosingGuidelinesFragment extends MonographTypeFragment {

    @Override
    protected void bindMonograph() {
        // Attaches the indications button listener after the base binding; onCreateView already
        // set this same listener, so setting it again changes nothing.
        super.bindMonograph();

        Button viewIndicationsButton = (Button) getView().findViewById(R.id.dosing_view_indications_button);
        viewIndicationsButton.setOnClickListener(this);
    }

    @Override
    protected void refreshContent() {
        WebView maximumLimitsWebView = (WebView) getView().findViewById(R.id.dosing_maximum_limit_content_textview);
        String maximumLimitsContent = KeyboardUtils.buildStyledHtml("DoseLimits", monograph.DoseLimits);
        maximumLimitsWebView.loadDataWithBaseURL("file:///android_asset/", maximumLimitsContent, "text/html", "UTF-8", null);

        // Content goes by view id: the hepatic view gets monograph.Hepatic, and the renal view
        // below gets monograph.Renal.
        WebView hepaticWebView = (WebView) getView().findViewById(R.id.dosing_hepatic_impairment_content_textview);
        String hepaticContent = KeyboardUtils.buildStyledHtml("DoseLimits", monograph.Hepatic);
        hepaticWebView.loadDataWithBaseURL("file:///android_asset/", hepaticContent, "text/html", "UTF-8", null);

        WebView renalWebView = (WebView) getView().findViewById(R.id.dosing_renal_impairment_content_textview);
        String renalContent = KeyboardUtils.buildStyledHtml("DoseLimits", monograph.Renal);
        renalWebView.loadDataWithBaseURL("file:///android_asset/", renalContent, "text/html", "UTF-8", null);


    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first; only after that is the indications button
        // checked.
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.dosing_view_indications_button) {
            MonographIndicationsFragment fragment = new MonographIndicationsFragment();
            // A new MonographIndicationsFragment is created on each click and handed to the host's
            // replaceFragment.
            host.replaceFragment(fragment, null, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.monograph_dosing_guidelines_fragment, container, false);
        // The indications button is handled in onClick.
        v.findViewById(R.id.dosing_view_indications_button).setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();


        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_DosingGuidelines));
    }

    @Override
    public int getTabPosition() {
        return 4;
    }
}
