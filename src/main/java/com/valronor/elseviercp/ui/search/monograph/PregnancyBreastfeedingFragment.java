/*
 * Renders a monograph's pregnancy and lactation texts into two WebViews and reports a screen view
 * on resume. The monograph is read from the arguments under MONOGRAPH_KEY on each refresh, not
 * taken from the inherited field.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;

public class PregnancyBreastfeedingFragment extends MonographTypeFragment {

    @Override
    protected void refreshContent() {
        // The arguments must hold a Monograph under MONOGRAPH_KEY; a missing bundle or entry makes
        // the lines below throw.
        Monograph monograph = (Monograph) getArguments().getSerializable("MONOGRAPH_KEY");

        // Each section is loaded only when its text is non-null; otherwise its WebView keeps
        // whatever the layout gives it.
        if (monograph.Pregnancy != null) {
            WebView webView = (WebView) getView().findViewById(R.id.pregnancy_section_body);
            String htmlString = KeyboardUtils.buildStyledHtml("Interaction", monograph.Pregnancy);
            webView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null);
        }
        if (monograph.Lactation != null) {
            WebView webView = (WebView) getView().findViewById(R.id.breastfeeding_section_body);
            String htmlString = KeyboardUtils.buildStyledHtml("Interaction", monograph.Lactation);
            webView.loadDataWithBaseURL("file:///android_asset/", htmlString, "text/html", "UTF-8", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated only when the base class returns no view.
        if (view == null) {
            view = inflater.inflate(R.layout.monograph_pregnancy_breastfeeding_fragment, null);
        }

        // This runs on every view creation, including when the base class supplies the view, so
        // the fragment always takes part in options menu callbacks.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public int getTabPosition() {
        return 7;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_PreganancyBreastfeeding));
    }

}
