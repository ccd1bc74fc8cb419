/*
 * Shows one product's details, either standalone or inside a monograph container. onCreateView
 * reads the Product from the "ProductKey" argument and starts a ProductDataTask on the thread
 * pool. onDataLoaded stores the returned equivalence, storage, classification, package and
 * pregnancy-rating data, and populateDetails inflates one section per kind into the scrolling
 * details layout. If the fragment pauses or loses its view while a load is outstanding, the task
 * is cancelled, the partial layout is cleared and reloadPending is set so onResume starts a fresh
 * task. Package photos are paged through a nested adapter that creates one ProductImageFragment
 * per photo.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.model.PackageInfo;
import com.valronor.elseviercp.pojo.Classification;
import com.valronor.elseviercp.pojo.DrugItemAttribute;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.pojo.PregnancyRiskRatings;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.pojo.ProductStorage;
import com.valronor.elseviercp.pojo.ProductTherapeuticEquivalence;
import com.valronor.elseviercp.tasks.ProductDataTask;
import com.valronor.elseviercp.ui.settings.firsttimeuser.ViewPagerDots;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;

import java.util.ArrayList;

public class ProductDetailFragment extends MonographFragment implements ProductDataTask.ProductDataListener {
    public static final String TAG = ProductDetailFragment.class.getName();

    /**
     * Current loader. onDataLoaded sets it to null, so a non-null value means a load was started
     * and has not delivered, including one already cancelled.
     */
    ProductDataTask detailsTask;
    /**
     * Read from the arguments in onCreateView; onResume reuses its ProductId to restart a
     * cancelled load.
     */
    Product product;
    ProductTherapeuticEquivalence equivalence;
    ArrayList<ProductStorage> storages;
    ArrayList<Classification> classifications;
    ArrayList<PackageInfo> packages;
    /**
     * Null before the first load delivers; after that it is never null, because onDataLoaded
     * substitutes an empty object.
     */
    PregnancyRiskRatings pregnancyRatings;
    /**
     * Assigned in populateDetails, so it stays null until the first results arrive, and the cancel
     * paths then skip clearing it.
     */
    LinearLayout detailsLayout;
    /**
     * Set when a load is cancelled; onResume starts a new task and clears the flag.
     */
    private boolean reloadPending = false;

    @Override
    protected void configureActionBar(ActionBar ab) {
        super.configureActionBar(ab);
        // The parent version does nothing, so this only hides the action bar title.
        ab.setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // Inside a monograph container, the container handles Back.
        if (host == null) {
            // Standalone, Back closes this screen through the navigator.
            navigator.dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.monograph_container_with_info_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and the load started only when the base class returns no view;
        // otherwise the returned view is used as it is and no task starts here.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            v = inflater.inflate(R.layout.monograph_product_detail_fragment, container, false);
            TextView productName = (TextView) v.findViewById(R.id.monograph_product_name);
            // The "ProductKey" argument must hold a Product, because ProductName and ProductId are
            // read from it right away.
            product = (Product) getArguments().getSerializable("ProductKey");
            productName.setText(product.ProductName);
            // Cleared because this call starts the load itself, so onResume must not start a
            // second one.
            reloadPending = false;
            detailsTask = new ProductDataTask(getActivity(), this, product.ProductId);
            // The thread pool executor lets this load run in parallel instead of queuing behind
            // other AsyncTasks on the serial default executor.
            detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The options menu is enabled whichever branch produced the view.
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Any non-null task counts as outstanding here, even one already cancelled in onPause. The
        // layout is cleared and reloadPending set so the next resume reloads.
        if (detailsTask != null) {
            detailsTask.cancel(true);
            if (detailsLayout != null) {
                detailsLayout.removeAllViews();
            }
            reloadPending = true;
        }

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // pregnancyRatings is assigned only in onDataLoaded. The flag is true when the data has
        // loaded and the older rating layout is in use.
        if (R.id.action_show_pregnancy_and_orange_book_definitions == item.getItemId()) {
            // Both branches open the same definitions screen. When a title bar is found it is
            // hidden first, and onResume makes it visible again.
            View titleBarView = getActivity().findViewById(R.id.monograph_title_bar);
            if (titleBarView != null) {
                titleBarView.setVisibility(View.GONE);
                DefinitionsFragment definitionsFragment =
                        DefinitionsFragment.newInstance((pregnancyRatings != null && pregnancyRatings.trimester1Description == null));
                navigator.showScreen(definitionsFragment, true);
            } else {
                DefinitionsFragment dialogFragment =
                        DefinitionsFragment.newInstance((pregnancyRatings != null && pregnancyRatings.trimester1Description == null));
                navigator.showScreen(dialogFragment, true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Only a task still running is cancelled. A delivered task has already been set to null by
        // onDataLoaded, and a task in any other status is left alone.
        if (detailsTask != null && detailsTask.getStatus() == AsyncTask.Status.RUNNING) {
            detailsTask.cancel(true);
            if (detailsLayout != null) {
                detailsLayout.removeAllViews();
            }
            reloadPending = true;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is reported on every resume, not only the first.
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_ProductDetails));
        // Restarts a load cancelled by onPause or onDestroyView, using the stored product's id.
        if (reloadPending) {
            detailsTask = new ProductDataTask(getActivity(), this, product.ProductId);
            detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            reloadPending = false;
        }
        // Restores the title bar hidden by onOptionsItemSelected.
        View titleBarView = getActivity().findViewById(R.id.monograph_title_bar);
        if (titleBarView != null) {
            titleBarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the details layout from the fields set by onDataLoaded, in this order: product
     * block, therapeutic equivalence, schedule, storages, classifications, then one block per
     * package. pregnancyRatings must be non-null here because the product block reads it
     * unchecked.
     */
    private void populateDetails(View v) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        detailsLayout = (LinearLayout) v.findViewById(R.id.monograph_product_details_scroll_content);
        // Cleared first so repeated calls do not stack duplicate sections.
        detailsLayout.removeAllViews();

        // Built inside the product block but added only after the equivalence section, so the
        // schedule appears below it.
        View scheduleView = null;

        if (product != null) {
            View productDetailLayout = inflater.inflate(R.layout.product_detail_product_layout, null);
            TextView productNDC = (TextView) productDetailLayout.findViewById(R.id.product_detail_ndc);
            // The NDC line is hidden when NDC9 is null, and shown with the NDC prefix otherwise.
            if (product.NDC9 != null) {
                productNDC.setVisibility(View.VISIBLE);
                productNDC.setText(getString(R.string.monograph_ndc_prefix) + product.NDC9);
            } else {
                productNDC.setVisibility(View.GONE);
            }
            TextView productManufacturer = (TextView) productDetailLayout.findViewById(R.id.product_detail_manufacturer);
            productManufacturer.setText(product.ManufacturerName);

            TextView productPrescription = (TextView) productDetailLayout.findViewById(R.id.product_detail_prescription);
            productPrescription.setText(product.LegendStatus);
            View pregnancyTrimester1Layout = productDetailLayout.findViewById(R.id.pregnancy_risk_layout);
            View pregnancyTrimester1OldLayout = productDetailLayout.findViewById(R.id.pregnancy_risk_old_layout);
            TextView textViewTrimester1;
            TextView textViewTrimester2;
            TextView textViewTrimester3;
            // A non-null trimester1Description selects the newer layout with description views;
            // otherwise the older rating layout is made visible and its rating views are filled.
            if (pregnancyRatings.trimester1Description != null) {
                pregnancyTrimester1Layout.setVisibility(View.VISIBLE);
                textViewTrimester1 = (TextView) productDetailLayout.findViewById(R.id.trimester_1_description);
                textViewTrimester2 = (TextView) productDetailLayout.findViewById(R.id.trimester_2_description);
                textViewTrimester3 = (TextView) productDetailLayout.findViewById(R.id.trimester_3_description);
            } else {
                pregnancyTrimester1OldLayout.setVisibility(View.VISIBLE);
                textViewTrimester1 = (TextView) productDetailLayout.findViewById(R.id.trimester_1_rating_textview);
                textViewTrimester2 = (TextView) productDetailLayout.findViewById(R.id.trimester_2_rating_textview);
                textViewTrimester3 = (TextView) productDetailLayout.findViewById(R.id.trimester_3_rating_textview);
            }
            // Each trimester falls back to the product's own rating when the ratings object has no
            // description for it, e.g. a null trimester2Description shows product.Trimester2.
            textViewTrimester1.setText((pregnancyRatings.trimester1Description == null) ?
                    product.Trimester1 : pregnancyRatings.trimester1Description);
            textViewTrimester2.setText((pregnancyRatings.trimester2Description == null) ?
                    product.Trimester2 : pregnancyRatings.trimester2Description);
            textViewTrimester3.setText((pregnancyRatings.trimester3Description == null) ?
                    product.Trimester3 : pregnancyRatings.trimester3Description);
            detailsLayout.addView(productDetailLayout);

            // Any value other than exactly "Not Applicable" adds a schedule row showing its second
            // space-separated word, e.g. "Class IV" shows "IV". DeaClassification must be non-null
            // and contain a space.
            if (!product.DeaClassification.equals("Not Applicable")) {
                scheduleView = inflater.inflate(R.layout.product_detail_schedule, null);
                TextView productSchedule =
                        (TextView) scheduleView.findViewById(R.id.product_detail_schedule);
                productSchedule.setText(product.DeaClassification.split(" ")[1]);
            }
        }

        if (equivalence != null) {
            String equivalenceCode = equivalence.EquivalenceCode;
            // A null, empty or whitespace-only code adds no section; a non-blank code is shown
            // trimmed.
            if (equivalenceCode != null && equivalenceCode.trim().length() > 0) {
                View equivalenceLayout = inflater.inflate(R.layout.product_detail_therapeutic_equivalence_layout, null);
                TextView equivalenceTV = (TextView) equivalenceLayout.findViewById(R.id.product_detail_therapeutic_equivalence);
                equivalenceTV.setText(equivalence.EquivalenceCode.trim());
                detailsLayout.addView(equivalenceLayout);
            }
        }

        if (scheduleView != null) {
            detailsLayout.addView(scheduleView);
        }

        // Adds one storage section holding a text view per entry; a null or empty list adds
        // nothing.
        if (storages != null && storages.size() > 0) {
            View storageLayout = inflater.inflate(R.layout.product_detail_storages_layout, null);
            LinearLayout storageList = (LinearLayout) storageLayout.findViewById(R.id.product_detail_storage_list);
            for (ProductStorage p : storages) {
                TextView storageConceptTV = (TextView) inflater.inflate(R.layout.
                        product_detail_storage_concept_textview, null);
                storageConceptTV.setText(p.StorageConcept);
                storageList.addView(storageConceptTV);
            }
            detailsLayout.addView(storageLayout);
        }

        // A single title row is added, then one nested chain per classification. Parent2 sits at
        // the top, Parent3 to Parent6 each nest inside the previous row while present, and
        // ConceptName is innermost. The chain stops at the first null parent: with Parent3 and
        // Parent4 set and Parent5 null, the result is Parent2 > Parent3 > Parent4 > ConceptName,
        // even if Parent6 is set.
        if (classifications != null && classifications.size() > 0) {
            View classificationsLayout = inflater.inflate(R.layout.product_detail_classification_title_layout, null);
            detailsLayout.addView(classificationsLayout);
            for (Classification c : classifications) {
                final ViewGroup classificationLayout = (ViewGroup) inflater.inflate(R.layout.product_detail_classification_layout, null);
                TextView parent2 = (TextView) classificationLayout.findViewById(R.id.product_detail_classification_name);
                parent2.setText(c.Parent2);
                ViewGroup parent2Layout = (ViewGroup) classificationLayout.findViewById(R.id.product_detail_classification_name_layout);
                // Tracks the name layout of the deepest row built so far; each new level is added
                // into it.
                ViewGroup lastChild = parent2Layout;
                if (c.Parent3 != null) {
                    ViewGroup parent3Layout = (ViewGroup) inflater.inflate(R.layout.
                            product_detail_classification_layout, null);
                    // Nested rows show the child-link icon; the top Parent2 row leaves it
                    // unchanged.
                    parent3Layout.findViewById(R.id.product_detail_classification_childlink_icon)
                            .setVisibility(View.VISIBLE);
                    TextView parent3 = (TextView) parent3Layout.findViewById(R.id.product_detail_classification_name);
                    parent3.setText(c.Parent3);
                    lastChild.addView(parent3Layout);
                    lastChild = (ViewGroup) parent3Layout.findViewById(R.id.product_detail_classification_name_layout);
                    if (c.Parent4 != null) {
                        ViewGroup parent4Layout = (ViewGroup) inflater.inflate(R.layout.
                                product_detail_classification_layout, null);
                        parent4Layout.findViewById(R.id.product_detail_classification_childlink_icon)
                                .setVisibility(View.VISIBLE);
                        TextView parent4 = (TextView) parent4Layout.findViewById(R.id.product_detail_classification_name);
                        parent4.setText(c.Parent4);
                        lastChild.addView(parent4Layout);
                        lastChild = (ViewGroup) parent4Layout.findViewById(R.id.product_detail_classification_name_layout);
                        if (c.Parent5 != null) {
                            ViewGroup parent5Layout = (ViewGroup) inflater.inflate(R.layout.
                                    product_detail_classification_layout, null);
                            parent5Layout.findViewById(R.id.product_detail_classification_childlink_icon)
                                    .setVisibility(View.VISIBLE);
                            TextView parent5 = (TextView) parent5Layout.findViewById(R.id.product_detail_classification_name);
                            parent5.setText(c.Parent5);
                            lastChild.addView(parent5Layout);
                            lastChild = (ViewGroup) parent5Layout.findViewById(R.id.product_detail_classification_name_layout);
                            if (c.Parent6 != null) {
                                ViewGroup parent6Layout = (ViewGroup) inflater.inflate(R.layout.
                                        product_detail_classification_layout, null);
                                parent6Layout.findViewById(R.id.product_detail_classification_childlink_icon)
                                        .setVisibility(View.VISIBLE);
                                TextView parent6 = (TextView) parent6Layout.findViewById(R.id.product_detail_classification_name);
                                parent6.setText(c.Parent6);
                                lastChild.addView(parent6Layout);
                                lastChild = (ViewGroup) parent6Layout.findViewById(R.id.product_detail_classification_name_layout);
                            }
                        }
                    }
                }
                // ConceptName is always added under the deepest level reached, so with Parent3
                // null it sits directly under Parent2.
                ViewGroup conceptNameLayout = (ViewGroup) inflater.inflate(R.layout.
                        product_detail_classification_layout, null);
                conceptNameLayout.findViewById(R.id.product_detail_classification_childlink_icon)
                        .setVisibility(View.VISIBLE);
                TextView conceptName = (TextView) conceptNameLayout.findViewById(R.id.product_detail_classification_name);
                conceptName.setText(c.ConceptName);
                lastChild.addView(conceptNameLayout);
                detailsLayout.addView(classificationLayout);
                //Add gap view between each classification
                View gapView = inflater.inflate(R.layout.gap_view, null);
                detailsLayout.addView(gapView);
            }
        }

        if (packages != null && packages.size() > 0) {
            // Each package gets its own view with an optional off-market date, NDC10, photo pager
            // and an ingredients/description block.
            for (PackageInfo packageInfo : packages) {
                View packageView = inflater.inflate(R.layout.product_detail_package_layout, null);
                TextView marketDate = (TextView) packageView.findViewById(R.id.product_detail_package_off_market_date);
                View marketDateDivider = packageView.findViewById(R.id.product_detail_package_off_market_divider);
                // The off-market date and its divider are shown or hidden together.
                if (packageInfo.offMarketDate != null) {
                    marketDate.setText(packageInfo.offMarketDate);
                    marketDate.setVisibility(View.VISIBLE);
                    marketDateDivider.setVisibility(View.VISIBLE);
                } else {
                    marketDate.setVisibility(View.GONE);
                    marketDateDivider.setVisibility(View.GONE);
                }
                TextView ndc10 = (TextView) packageView.findViewById(R.id.product_detail_package_ndc10);
                if (packageInfo.ndc10 != null) {
                    ndc10.setVisibility(View.VISIBLE);
                    ndc10.setText(getString(R.string.monograph_ndc_prefix) + packageInfo.ndc10);
                } else {
                    ndc10.setVisibility(View.GONE);
                }
                LinearLayout packageAttributeLayout = (LinearLayout) packageView.findViewById(R.id.product_detail_package_attribute_content);
                ViewPager packageImagePager = (ViewPager) packageView.findViewById(R.id.product_detail_package_image_pager);
                ViewPagerDots packageImagePagerDots = (ViewPagerDots) packageView.findViewById(R.id.product_detail_package_image_pager_dots);
                // Each package inflates the same layout, so its pager gets a fresh id.
                // FragmentPagerAdapter tags its page fragments with the pager's view id, so shared
                // ids would make pagers clash in the child fragment manager.
                if (packageInfo.photos != null && packageInfo.photos.size() > 0) {
                    packageImagePager.setId(KeyboardUtils.generateViewId());
                    packageImagePager.setAdapter(new PhotoPagerAdapter(getChildFragmentManager(), packageInfo.photos));
                    // The dots appear only with two or more photos. With no photos, both the pager
                    // and the dots are hidden.
                    if (packageInfo.photos.size() > 1) {
                        packageImagePagerDots.setVisibility(View.VISIBLE);
                        packageImagePagerDots.setViewPager(packageImagePager,
                                R.color.dark_gray1);
                    } else {
                        packageImagePagerDots.setVisibility(View.GONE);
                    }
                } else {
                    packageImagePagerDots.setVisibility(View.GONE);
                    packageImagePager.setVisibility(View.GONE);
                }

                // Attributes of type "A" or "I" (case-insensitive) are collected into
                // comma-separated active and inactive lists; other types are ignored.
                // drugItemAttributes must be non-null.
                String activeIngredient = "";
                String inactiveIngredient = "";
                for (DrugItemAttribute attribute : packageInfo.drugItemAttributes) {
                    if (attribute.Type.equalsIgnoreCase("A"))
                        activeIngredient += (attribute.Value + ", ");
                    else if (attribute.Type.equalsIgnoreCase("I"))
                        inactiveIngredient += (attribute.Value + ", ");
                }

                // Drops the trailing separator, e.g. "X, Y, " becomes "X, Y"; an empty string is
                // left empty.
                if (activeIngredient.endsWith(", "))
                    activeIngredient = activeIngredient.substring(0, activeIngredient.length() - 2);

                if (inactiveIngredient.endsWith(", "))
                    inactiveIngredient = inactiveIngredient.substring(0, inactiveIngredient.length() - 2);

                View attributeView = inflater.inflate(R.layout.product_detail_attribute_layout, null);

                // An empty list hides both the value and its title. The description and inactive
                // sections below follow the same rule.
                if (activeIngredient.length() > 0) {
                    TextView activeIngredientTV =
                            (TextView) attributeView.findViewById(R.id.product_detail_package_active_ingredients_textview);
                    activeIngredientTV.setText(activeIngredient);
                } else {
                    View activeIngredientTV =
                            attributeView.findViewById(R.id.product_detail_package_active_ingredients_textview);
                    activeIngredientTV.setVisibility(View.GONE);
                    View activeIngredientTitleTV =
                            attributeView.findViewById(R.id.product_detail_package_active_ingredients_title_textview);
                    activeIngredientTitleTV.setVisibility(View.GONE);
                }

                if (packageInfo.packageVersionDescription != null && packageInfo.packageVersionDescription.length() > 0) {
                    TextView drugDescriptionTV = (TextView) attributeView.findViewById(R.id.product_detail_package_drug_description_textview);
                    drugDescriptionTV.setText(packageInfo.packageVersionDescription);
                } else {
                    View drugDescTV = attributeView.findViewById(R.id.product_detail_package_drug_description_textview);
                    drugDescTV.setVisibility(View.GONE);
                    View drugDescTitleTV =
                            attributeView.findViewById(R.id.product_detail_package_drug_description_title_textview);
                    drugDescTitleTV.setVisibility(View.GONE);
                }

                if (inactiveIngredient.length() > 0) {
                    TextView inactiveTV = (TextView) attributeView.findViewById(R.id.product_detail_package_inactive_ingredients_textview);
                    inactiveTV.setText(inactiveIngredient);
                } else {
                    View inactiveTV =
                            attributeView.findViewById(R.id.product_detail_package_inactive_ingredients_textview);
                    inactiveTV.setVisibility(View.GONE);
                    View inactiveTitleTV =
                            attributeView.findViewById(R.id.product_detail_package_inactive_ingredients_title_textview);
                    inactiveTitleTV.setVisibility(View.GONE);
                }

                // The attribute block goes into this package's view, and the package view is
                // appended to the details layout.
                packageAttributeLayout.addView(attributeView);

                detailsLayout.addView(packageView);
            }
        }
    }

    @Override
    public void onDataLoaded(ProductTherapeuticEquivalence equivalence,
                             ArrayList<ProductStorage> storages,
                             ArrayList<Classification> classifications,
                             ArrayList<PackageInfo> packages,
                             PregnancyRiskRatings pregnancyRatings) {
        // Cleared first so onPause and onDestroyView no longer see a load as outstanding.
        detailsTask = null;
        this.equivalence = equivalence;
        this.storages = storages;
        this.classifications = classifications;
        this.packages = packages;
        // A null result is replaced with an empty object, because populateDetails dereferences
        // pregnancyRatings without checking.
        this.pregnancyRatings = (pregnancyRatings == null) ? new PregnancyRiskRatings() : pregnancyRatings;
        // getView() must be non-null here, because populateDetails looks up the details layout in
        // it.
        populateDetails(getView());
    }

    @Override
    public int getTabPosition() {
        return 24;
    }

    /**
     * Pages through one package's photos. Each page is a new ProductImageFragment that receives
     * its Photo as a parcelable under "IMAGE_FILE_NAME".
     */
    private class PhotoPagerAdapter extends FragmentPagerAdapter {

        ArrayList<Photo> photos;

        public PhotoPagerAdapter(FragmentManager fm, ArrayList<Photo> photos) {
            super(fm);
            this.photos = photos;
        }

        @Override
        public int getCount() {
            // populateDetails creates this adapter only when there is at least one photo, so the
            // count is at least one.
            return photos.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is built per call; FragmentPagerAdapter calls getItem only when it
            // has no existing fragment for that position.
            Fragment fragment = new ProductImageFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("IMAGE_FILE_NAME", photos.get(position));
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
