/*
 * Shows a full-screen image gallery. onCreate reads a parcelable list under "drugreference" and a
 * start position under "imageIndex", passes both to the LightBoxView pager, and records an
 * analytics event on each page change. The close button finishes the activity, and so does any
 * pause, which also plays a slide-to-bottom transition.
 */
package com.valronor.elseviercp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.lightbox.LightBoxView;
import com.valronor.elseviercp.ui.lightbox.PhotoPagerAdapter;
import com.valronor.elseviercp.util.AnalyticsTracker;

import java.util.ArrayList;

public class LightBoxActivity extends Activity {

    LightBoxView mLightBoxView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lightbox_activity);

        AnalyticsTracker.initialize(this);

        ButterKnife.bind(this);

        final Intent intent = getIntent();
        final ArrayList extraDrugRef = intent.getParcelableArrayListExtra("drugreference");
        // Defaults to 0, the first image, when the extra is absent.
        final int imageIndex = intent.getIntExtra("imageIndex", 0);
        mLightBoxView.setPagerAdapter(new PhotoPagerAdapter(this, extraDrugRef), imageIndex, new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Counts swipes: every page selection sends the same category and action with an
                // empty label and value 0.
                AnalyticsTracker.trackEvent(LightBoxActivity.this, getString(R.string.ga_category_drugID),
                        getString(R.string.ga_drudid_reportGalleryViewSwipes), "", 0L);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void onCloseClicked() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means the gallery never outlives leaving the foreground, so coming
        // back lands on the previous screen.
        finish();
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom);
    }
}
