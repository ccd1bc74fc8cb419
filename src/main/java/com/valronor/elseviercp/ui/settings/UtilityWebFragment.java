/*
 * Shows one of two bundled HTML pages, contact or help, picked by the UTILITY_TYPE_KEY argument.
 * onViewCreated reads the whole asset into a string and loads it into the layout's WebView with
 * the asset folder as base. configureActionBar sets the bar's title to match.
 */
package com.valronor.elseviercp.ui.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.util.ActionBarStyler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UtilityWebFragment extends BaseFragment{
    public static final String TAG = UtilityWebFragment.class.getName();
    
    /**
     * Joins lines with '\n' between them, dropping line terminators and any final newline. Returns
     * null if the asset can't be opened or read. The reader uses the platform default charset.
     */
    private String readAssetText(String name) {
    	try (InputStream stream = getActivity().getAssets().open(name);
				BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
			StringBuilder builder = new StringBuilder();
			boolean first = true;
			String line;
			while ((line = br.readLine()) != null) {
				if (first) {
					first = false;
				} else {
					builder.append('\n');
				}
				builder.append(line);
			}
			return builder.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}    	
    }
    
    private UtilityType getUtilityType() {
    	// A missing key falls back to HELP; a stored name that matches no constant makes valueOf
    	// throw IllegalArgumentException. Requires the fragment to have an arguments bundle.
    	return UtilityType.valueOf(getArguments().getString("UTILITY_TYPE_KEY", UtilityType.HELP.name()));
    }
    
    @SuppressLint("ResourceAsColor")
	@Override
    protected void configureActionBar(ActionBar actionBar) {
    	super.configureActionBar(actionBar);
    	ActionBarStyler.configureDisplay(actionBar, true, true, false, false, false);
    	ActionBarStyler.setTitleWithColor(actionBar, getString(getUtilityType().equals(UtilityType.CONTACT_US) ? R.string.settings_contact : R.string.settings_help), android.R.color.white);
    	ActionBarStyler.applyOrangeStyle(actionBar);
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       return inflater.inflate(R.layout.utility_webview_fragment, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String assetText = getUtilityType().equals(UtilityType.CONTACT_US) ? readAssetText("ContactUs.html") : readAssetText("Help.html");
		// On a null or empty result nothing is loaded, and the WebView stays as inflated.
		if (!TextUtils.isEmpty(assetText)) {
			WebView contentWebView = (WebView) getView().findViewById(R.id.content_webview);
			// The asset base URL lets relative links and images in the HTML resolve to other files
			// in the assets folder.
			contentWebView.loadDataWithBaseURL("file:///android_asset/", assetText, "text/html", "UTF-8", null);
		}
	}
	
	public enum UtilityType {
		CONTACT_US,
		HELP
	}
}
