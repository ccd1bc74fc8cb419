/*
 * Shows the products under one GpcId, with an off-market switch, per-row thumbnails and navigation
 * onward. onCreateView reads the GpcId and header name from the arguments and attaches an empty
 * ProductCursorAdapter. onResume restores the switch and calls reloadProducts, whose asynchronous
 * result onQueryResult swaps into that adapter. Each bound row starts a ThumbnailLoadTask on the
 * serial executor; it looks up a package photo, decodes its resized image and falls back to shared
 * static placeholders. Tapping a row that stands for one product loads it and navigates to
 * ProductDetailFragment, while a grouped row opens DuplicatesFragment; onPause cancels queries
 * still running.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.ProgressHelper;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HowSuppliedProductsFragment extends MonographFragment implements DatabaseQueryCallback, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    // member variables
    private String                 gpcId;
    /**
     * Taken from getParentFragment, so this fragment must be hosted inside a
     * MonographContainerFragment; the duplicates branch of onItemClick navigates through it.
     */
    private MonographContainerFragment             containerFragment;
    /**
     * Outlives pause and resume, because onResume sets the switch from it rather than from the
     * view.
     */
    public boolean                 showOffMarket  = false;
    Switch                         offMarketToggle;

    // regular static variables
    private static Bitmap          placeholderSingle;
    /**
     * Static, so both placeholders are decoded at most once and shared by every instance of this
     * fragment.
     */
    private static Bitmap          placeholderMultiple;

    // asynctasks
    DatabaseQueryTask              detailQueryTask;
    /**
     * Set to null by onQueryResult once its result arrives, so a non-null value means a load was
     * started and has not reported back.
     */
    DatabaseQueryTask              productQueryTask;

    /**
     * Starts a fresh product load for the current gpcId field and showOffMarket flag. A load still
     * running from an earlier toggle or resume is cancelled first.
     */
    private void reloadProducts(String entityId){

        if (null != productQueryTask && productQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
            productQueryTask.cancel(true);
        }

        Date d = new Date();
        // The cutoff is the device's local time now, written with ASCII digits in the same
        // year-month-day, 24-hour text form that SQLite's Datetime compares against.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // This is the device's local time at the moment of the reload, so the off-market cutoff
        // moves with each reload.
        String filterDate = dateFormat.format(d);

        String queryStatement;
        // Rows that match on name, manufacturer, NDC9 and off-market date are grouped, and
        // GroupCount counts them. For example, two products with the same name, manufacturer and
        // NDC9 and no off-market date become one row with GroupCount 2. isOffMarket is 0 when
        // there is no date or the date is later than now, and 1 otherwise. For grouped rows,
        // SQLite takes _id and ProductId from one row of the group.
        queryStatement = "SELECT ProductId _id, ProductName, ProductId, CASE WHEN OffMarketDate is null or OffMarketDate > Datetime('"+filterDate+"') THEN 0 ELSE 1 END AS isOffMarket, OffMarketDate, ManufacturerName, NDC9, count(ManufacturerName) as GroupCount FROM Product WHERE GpcId = " + gpcId +
                " GROUP BY ProductName, ManufacturerName, NDC9, OffMarketDate " +
                "ORDER BY ProductName";
        if(!showOffMarket){
            // The hide filter is spliced in just before GROUP BY, extending the WHERE clause, so
            // the statement above must contain GROUP BY exactly once. A product whose off-market
            // date is still ahead passes the filter, and one whose date has passed is dropped.
            queryStatement = queryStatement.replace("GROUP BY", "AND (OffMarketDate IS NULL OR Datetime('"+filterDate+"') < OffMarketDate) GROUP BY");
        }
        productQueryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", this);
        productQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryStatement);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        EventBuilder event = AnalyticsTracker.newEventBuilder();
        event.setCategory(getString(R.string.ga_category_monographs))
                .setAction(getString(R.string.ga_action_toggleOffMarket))
                .setLabel(isChecked ? getString(R.string.ga_label_show) : getString(R.string.ga_label_hide))
                .setCustomDimension(this.getResources().getInteger(R.integer.ga_dimension_entityId),  gpcId);
        AnalyticsTracker.sendEvent(getActivity(), event);
        // The flag is set before the reload because reloadProducts reads it to decide whether to
        // add the filter.
        this.showOffMarket = isChecked;
        reloadProducts(gpcId);
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        if (null == fragmentView) {
            fragmentView = inflater.inflate(R.layout.monograph_how_supplied_fragment, container, false);

            Bundle arguments = getArguments();
            gpcId = arguments.getString( "GPC_ID_KEY" );

            // get parent
            containerFragment = (MonographContainerFragment) getParentFragment();

            TextView headerText = (TextView) fragmentView.findViewById( R.id.monograph_subsection_title );
            headerText.setText( arguments.getString( "GENERIC_PRODUCT_NAME_KEY" ) );

            // The adapter starts with no cursor, so the list stays empty until onQueryResult hands
            // one over.
            ProductCursorAdapter adapter = new ProductCursorAdapter(getActivity(), null, 0);

            ListView listView = fragmentView.findViewById(R.id.monograph_how_supplied_listview);
            listView.setAdapter( adapter );
            listView.setOnItemClickListener( this );

        }
        return fragmentView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent.getAdapter() instanceof ProductCursorAdapter){
            Cursor cursor = ((ProductCursorAdapter)parent.getAdapter()).getCursor();
            cursor.moveToPosition(position);
            // A missing GroupCount column counts as a single product, sending the tap down the
            // detail branch.
            int groupCount = 1;
            if(-1 != cursor.getColumnIndex("GroupCount"))
                groupCount = cursor.getInt(cursor.getColumnIndex("GroupCount"));

            if(groupCount <= 1){

                // While a detail lookup is still running, further taps on single-product rows are
                // ignored, so one lookup leads to at most one navigation.
                if (null != detailQueryTask && detailQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
                    return;
                }

                String productId = cursor.getString(cursor.getColumnIndex("ProductId"));
                String queryStatement = "SELECT * FROM Product WHERE ProductId = " + productId;
                // This callback reports itself as never stale, unlike the fragment's own isStale,
                // so its result does not depend on the view still existing.
                detailQueryTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryCallback() {
                    @Override
                    public void onQueryResult(int token, Cursor queryResultCursor) {
                        // Navigation happens only when the ProductId matches exactly one row; zero
                        // or several rows give a notice instead.
                        if (queryResultCursor.getCount() == 1) {
                            queryResultCursor.moveToFirst();
                            Product product = new Product(queryResultCursor);

                            Bundle args = new Bundle();
                            args.putSerializable("ProductKey", product);

                            navigator.selectItemWithArgs(ProductDetailFragment.TAG, true, args);
                        }else{
                            ProgressHelper.clearNotice(getActivity(), "Got 0 or >=2 results.");
                        }
                        // No adapter owns this cursor, so it is closed here after either branch.
                        queryResultCursor.close();
                    }

                    @Override
                    public boolean isStale() {
                        return false;
                    }
                });
                detailQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryStatement);

                String productName = cursor.getString(cursor.getColumnIndex("ProductName"));

                EventBuilder event = AnalyticsTracker.newEventBuilder();

                event.setCategory(getString(R.string.ga_category_monographs))
                        .setAction(getString(R.string.ga_action_selectProduct))
                        .setLabel(productName)
                        .setCustomDimension(this.getResources().getInteger(R.integer.ga_dimension_entityId),  productId);

                AnalyticsTracker.sendEvent(getActivity(), event);

            }else{
                String productName = cursor.getString(cursor.getColumnIndex("ProductName"));
                String ndc9 = cursor.getString(cursor.getColumnIndex("NDC9"));
                String manufacturer = cursor.getString(cursor.getColumnIndex("ManufacturerName"));
                boolean isOffMarket = (cursor.getInt(cursor.getColumnIndex("isOffMarket")) == 1 ? true : false);

                Fragment fragment = new DuplicatesFragment();
                Bundle args = new Bundle();
                args.putString("DUPLICATES_PRODUCT_NAME_KEY", productName);
                args.putString("DUPLICATES_NDC9_KEY", ndc9);
                args.putString("DUPLICATES_MANUFACTUROR_NAME_KEY", manufacturer);
                // Passes whether this group is off market, taken from the SQL isOffMarket column,
                // under the preset key.
                args.putBoolean("PRESET_SHOW_OFFMARKET_TOGGLE_KEY", isOffMarket);

                // Navigation goes through the parent container, not through navigator as in the
                // single-product branch.
                containerFragment.replaceFragment(fragment, args, true);

                EventBuilder event = AnalyticsTracker.newEventBuilder();

                event.setCategory(getString(R.string.ga_category_monographs))
                        .setAction(getString(R.string.ga_action_selectProduct))
                        .setLabel(productName)
                        .setCustomDimension(this.getResources().getInteger(R.integer.ga_dimension_entityId),  ndc9);

                AnalyticsTracker.sendEvent(getActivity(), event);

            }
        }
    }

    @Override
    public void onPause() {
        // Both the detail lookup and the product load are cancelled here, and onResume reloads the
        // products.
        if (null != detailQueryTask && detailQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
            detailQueryTask.cancel(true);
        }

        if (null != productQueryTask && productQueryTask.getStatus() == AsyncTask.Status.RUNNING) {
            productQueryTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        offMarketToggle = (Switch) getView().findViewById(R.id.monograph_how_supplied_show_off_market_toggle);
        // The state is restored before the listener is attached, so the restore on first resume
        // does not count as a user toggle or send an analytics event.
        offMarketToggle.setChecked(showOffMarket);
        offMarketToggle.setOnCheckedChangeListener(this);

        // The list is queried again on every resume, so it reflects the current time and switch
        // state.
        reloadProducts(gpcId);

        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_HowSuppliedProducts));

        getView().requestFocus();
    }

    private class ProductCursorAdapter extends CursorAdapter {
        Context context;
        public ProductCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            this.context = context;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The return value of bindProductView is not needed here, because the adapter already
            // holds the row view.
            bindProductView(view, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.listview_product_childview, null);
        }

        /**
         * Fills one row from the cursor's current position and starts its thumbnail load; the
         * cursor must already be on the row being bound.
         */
        private View bindProductView(View view, Cursor c) {

            AsyncTask task;

            // List rows are recycled, so a task still loading the previous product's thumbnail for
            // this view is stopped and its spinner hidden. Otherwise an older image could land on
            // the reused row.
            if (null != view.getTag(R.id.TAG_BITMAPTASK_ID) && view.getTag(R.id.TAG_BITMAPTASK_ID) instanceof ThumbnailLoadTask){
                ((ThumbnailLoadTask) view.getTag(R.id.TAG_BITMAPTASK_ID)).hideProgress();
                ((ThumbnailLoadTask) view.getTag(R.id.TAG_BITMAPTASK_ID)).cancel(true);
            }

            int groupCount = 1;
            if(-1 != c.getColumnIndex("GroupCount"))
                groupCount = c.getInt(c.getColumnIndex("GroupCount"));

            TextView indicatorText = (TextView) view.findViewById(R.id.product_multiple_products_textview);
            // The multiple-products label shows for grouped rows, that is, when GroupCount is
            // greater than 1.
            if(groupCount <= 1) {
                indicatorText.setVisibility(View.GONE);
            }else{
                indicatorText.setVisibility(View.VISIBLE);
            }

            String productId = c.getString(c.getColumnIndex("ProductId"));

            task = new ThumbnailLoadTask(view, productId, groupCount);
            // The task is stored on the view so that the next bind of the same recycled view can
            // find and cancel it.
            view.setTag(R.id.TAG_BITMAPTASK_ID, task);
            // SERIAL_EXECUTOR runs thumbnail loads one at a time, in bind order.
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);

            TextView tv = (TextView) view.findViewById(R.id.product_name_textview);
            tv.setText(c.getString(c.getColumnIndex("ProductName")));

            tv = (TextView) view.findViewById(R.id.product_manufacturer_name_textview);
            tv.setText(c.getString(c.getColumnIndex("ManufacturerName")));

            tv = (TextView) view.findViewById(R.id.product_ndc9_textview);
            String ndc9 = c.getString(c.getColumnIndex("NDC9"));
            // An empty or null NDC9 hides its text view instead of leaving a blank line.
            if (null != ndc9 && 0 < ndc9.length()) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(ndc9);
            } else {
                tv.setVisibility(View.GONE);
                tv.setText("");
            }

            View border = view.findViewById(R.id.product_off_market_border);
            tv = (TextView) view.findViewById(R.id.product_offmarket_date_textview);
            String offMarketDate = c.getString(c.getColumnIndex("OffMarketDate"));
            boolean offMarket = false;
            // Whether a row is off market is worked out again here, apart from the SQL column. The
            // stored text is read by its yyyy-MM-dd prefix as midnight UTC, and parse ignores any
            // time text after that prefix. The row is marked once now is after that instant;
            // missing, empty or unparsable dates leave it unmarked.
            if (null != offMarketDate && 0 < offMarketDate.length()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date d1 = sdf.parse(offMarketDate);
                    Date currentDate = new Date();
                    offMarket = currentDate.after(d1);
                } catch (ParseException e) {
                    // an unparsable date counts as not off market
                }
            }
            if (offMarket) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(getString(R.string.offmarket));
                // The border colour is set in both branches, so a recycled row never keeps the red
                // border of a previous off-market product.
                border.setBackgroundColor(context.getResources().getColor(R.color.warning_red));
            } else {
                tv.setVisibility(View.GONE);
                border.setBackgroundColor(context.getResources().getColor(R.color.white_bg));
            }

            return view;
        }

        private class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {

            private final ImageView  thumbnailView;
            private final View itemView;
            private String productId;
            private int resultCount = 0;
            /**
             * The row's GroupCount. It decides whether loading is skipped and which placeholder to
             * use.
             */
            private int quantity = 0;

            public ThumbnailLoadTask(View itemView, String productId, int quantity) {
                this.itemView = itemView;
                this.thumbnailView = itemView.findViewById( R.id.product_thumbnail_imageview );
                this.productId = productId;
                this.quantity = quantity;
            }

            /**
             * Called from bindProductView just before cancel, so the spinner of a replaced task is
             * hidden right away.
             */
            public void hideProgress(){
                if(null != itemView){
                    itemView.findViewById(R.id.img_progress_bar).setVisibility(View.GONE);
                }
            }
            @Override
            protected void onCancelled() {
                if(null != thumbnailView){
                    thumbnailView.setImageBitmap(null);
                }
                super.onCancelled();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (null != itemView) {
                    itemView.findViewById(R.id.img_progress_bar).setVisibility(View.VISIBLE);
                }
                if (null != thumbnailView) {
                    // The frame background and any previous image are cleared while loading, so a
                    // recycled row shows only the spinner.
                    thumbnailView.setBackgroundResource(0);
                    thumbnailView.setImageBitmap(null);
                }
            }

            @Override
            protected Bitmap doInBackground( Void... arg0 ) {
                if(isCancelled()){
                    return null;
                }

                // Grouped rows skip the photo lookup; the null result makes onPostExecute show the
                // multiple placeholder.
                if(quantity > 1){
                    return null;
                }

                // do not load immediately, wait 100ms before loading
                try{
                    // The short wait gives a recycled row the chance to cancel this task before
                    // any query runs. cancel(true) may interrupt the sleep, and the check below
                    // then returns.
                    Thread.sleep(100);
                }catch (InterruptedException e){
                }

                if(isCancelled()){
                    return null;
                }

                // Photos are matched through the product's package versions, either to the package
                // itself (Type 'P') or to its drug item (Type 'D'). phVersion keeps the photo's
                // own Version apart from the other Version columns that * brings in.
                String queryStatement = "SELECT ph.Version as phVersion, * FROM Package p INNER JOIN PackageVersionDrugItem pvdi ON p.PackageId = pvdi.PackageId AND p.Version = pvdi.PackageVersion" +
                        " INNER JOIN Photo ph on ((pvdi.PackageId = ph.Id AND pvdi.PackageVersion = ph.Version and ph.Type = 'P') OR (pvdi.DrugItemId = ph.Id AND pvdi.DrugItemVersion = ph.Version and ph.Type = 'D'))" +
                        " WHERE p.ProductId = " + productId;

                SQLiteDatabase db = DatabaseManager.getDatabase(getActivity(), "MainDB.db");

                Cursor cursor = db.rawQuery(queryStatement, null);

                if(isCancelled()) {
                    cursor.close();
                    return null;
                }

                if (0 < cursor.getCount()) {
                    Bitmap bitmap = null;

                    // resultCount is the number of matched photos; values above 1 later pick the
                    // multiple-image frame.
                    resultCount = cursor.getCount();

                    cursor.moveToFirst();
                    // Only the first matched photo is looked up, by its Filename and photo
                    // version.
                    queryStatement = "SELECT * FROM Photo_Image_Resized WHERE Filename = '"
                            + cursor.getString(cursor.getColumnIndex("Filename")) + "' AND Version = "
                            + cursor.getString(cursor.getColumnIndex("phVersion")) +";";

                    Cursor pCursor = db.rawQuery(queryStatement, null);

                    if(isCancelled()) {
                        cursor.close();
                        pCursor.close();
                        return null;
                    }

                    if (0 < pCursor.getCount()) {
                        // With one matched photo, the number of resized rows takes its place. For
                        // example, 1 photo with 2 resized rows gives resultCount 2 and the
                        // multiple frame.
                        if(resultCount == 1)
                            resultCount = pCursor.getCount();

                        pCursor.moveToFirst();
                        byte[] data = null;
                        data = pCursor.getBlob(pCursor.getColumnIndex("ImageData"));
                        // When the blob cannot be decoded, BitmapFactory returns null, and
                        // onPostExecute falls back to the placeholder.
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }else{
                        bitmap = null;
                    }
                    if(isCancelled()) {
                        cursor.close();
                        pCursor.close();
                        return null;
                    }
                    cursor.close();
                    pCursor.close();

                    return bitmap;
                } else {
                    cursor.close();
                    return null;
                }
            }

            @Override
            protected void onPostExecute( Bitmap bitmap ) {
                // getActivity() is null once the fragment is detached, so no image is set then;
                // the spinner is still hidden below.
                if (null != thumbnailView && null != getActivity()) {
                    if ( bitmap == null ) {
                        bitmap = getPlaceholderBitmap(getActivity(), quantity);
                        thumbnailView.setImageBitmap( bitmap );
                    } else {
                        // A real image gets a frame drawable behind it, chosen by resultCount,
                        // while placeholders keep no background.
                        thumbnailView.setBackgroundColor( getActivity().getResources().getColor( android.R.color.transparent ) );
                        if(resultCount > 1){
                            thumbnailView.setBackgroundResource(R.drawable.mono_thumb_multiple);
                        }else{
                            thumbnailView.setBackgroundResource(R.drawable.mono_thumb_single);
                        }
                        thumbnailView.setImageBitmap( bitmap );
                    }
                }
                if (null != itemView) {
                    itemView.findViewById(R.id.img_progress_bar).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onQueryResult(int token, Cursor cursor) {
        // get list view,  update

        ListView listView = ( ListView )getView().findViewById( R.id.monograph_how_supplied_listview );

        ProductCursorAdapter adapter =  ( ProductCursorAdapter ) listView.getAdapter();
        // changeCursor closes the previous product cursor.
        adapter.changeCursor(cursor);
        // Cleared so that reloadProducts only checks tasks that are still pending.
        productQueryTask = null;
    }

    @Override
    public boolean isStale() {
        return getView() == null;
    }

    /**
     * A quantity of 1 or less gives the single placeholder, and anything greater gives the
     * multiple one. Each is decoded on first request and cached in its static field.
     */
    private synchronized Bitmap getPlaceholderBitmap(Context context, int quantity){
        if(quantity <= 1){
            if (null == placeholderSingle) {
                placeholderSingle = BitmapFactory.decodeResource( getActivity().getResources(), R.drawable.product_image_placeholder_white );
            }
            return placeholderSingle;
        }else{
            if (null == placeholderMultiple) {
                placeholderMultiple = BitmapFactory.decodeResource( getActivity().getResources(), R.drawable.product_image_placeholder_white_multiple );
            }
            return placeholderMultiple;
        }
    }

    @Override
    public int getTabPosition() {
        return 24;
    }
}
