/*
 * Lists every product that shares one product name, NDC9 and manufacturer, shows a thumbnail for
 * each row, and opens a product's detail screen when its row is tapped. onCreateView reads the
 * three filter values and the off-market flag from the fragment arguments. Each onResume calls
 * loadProducts, which builds a SQL query from those values and runs it on a background
 * DatabaseQueryTask. onQueryResult then hands the cursor to the list's ProductCursorAdapter, and
 * onPause cancels any list or detail query still running. Each bound row starts its own
 * ThumbnailTask and keeps it in a view tag, so a recycled row can cancel the load it no longer
 * needs.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.ProgressHelper;
import com.google.android.gms.analytics.HitBuilders;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DuplicatesFragment extends MonographFragment implements DatabaseQueryTask.DatabaseQueryCallback, AdapterView.OnItemClickListener {

    /**
     * Set by loadProducts and reset to null in onQueryResult, so a non-null value means a list
     * query was started and its cursor has not yet reached the adapter.
     */
    DatabaseQueryTask listTask;
    /**
     * While this task is running, onItemClick ignores further taps, so a quick double tap cannot
     * start two detail lookups.
     */
    DatabaseQueryTask detailTask;

    /**
     * Static, so one decoded placeholder is shared by every instance of this fragment;
     * loadPlaceholder fills it the first time it is needed.
     */
    private static Bitmap placeholderBitmap;

    private String productName;
    private String manufacturerName;
    private String ndc9;
    private boolean showOffMarket;

    /**
     * Cancels a list query that is still running, then builds the query. Each filter uses IS NULL
     * when its value is null, because "= NULL" never matches in SQL. A non-null value has its
     * single quotes doubled before it goes into the literal, so O'Neil becomes 'O''Neil'.
     */
    private void loadProducts() {
        if(listTask!=null && listTask.getStatus()== AsyncTask.Status.RUNNING) {
            listTask.cancel(true);
        }
        StringBuilder query = new StringBuilder();
        // ProductId is also selected as _id because CursorAdapter needs a column with that name to
        // work.
        query.append("SELECT ProductId _id, CpNum, ProductId, ProductNameLong as ProductName, ManufacturerName, NDC9, OffMarketDate ");
        if(productName==null) {
            query.append("FROM Product WHERE ProductName is null ");
        } else {
            query.append("FROM Product WHERE ProductName = '"+productName.replace("'", "''")+"' ");
        }
        if(ndc9==null) {
            query.append("AND NDC9 is null ");
        } else {
            query.append("AND NDC9 = '"+ndc9.replace("'", "''")+"' ");
        }
        if(manufacturerName==null) {
            query.append("AND ManufacturerName is null ");
        } else {
            query.append("AND ManufacturerName = '"+manufacturerName.replace("'", "''")+"' ");
        }
        query.append("ORDER BY ProductName");
        String finalQuery = query.toString();
        // The off-market condition is spliced in by replacing the "ORDER BY" text, which puts it
        // after the last WHERE condition and before the sort.
        if(!showOffMarket) {
            // Hide products whose off-market date has already passed
            Date now = new Date();
            // Formatting with Locale.US keeps ASCII digits, so SQLite's Datetime() can read the
            // string. The time comes from the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String nowString = sdf.format(now);
            finalQuery = finalQuery.replace("ORDER BY", "AND (OffMarketDate IS NULL OR Datetime('" + nowString + "') < OffMarketDate) ORDER BY");
        }
        // The fragment itself is the callback, so the result arrives in onQueryResult.
        listTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", this);
        listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalQuery);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and the fields and adapter are set up only when the superclass
        // returns no view. The filter fields used by loadProducts are assigned only on this path.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if(v == null) {
            v = inflater.inflate(R.layout.monograph_how_supplied_duplicates_fragment, container, false);
            Bundle params = getArguments();
            final TextView title = (TextView)v.findViewById(R.id.monograph_subsection_title);
            title.setText(params.getString("DUPLICATES_PRODUCT_NAME_KEY"));

            productName = params.getString("DUPLICATES_PRODUCT_NAME_KEY");
            ndc9 = params.getString("DUPLICATES_NDC9_KEY");
            manufacturerName = params.getString("DUPLICATES_MANUFACTUROR_NAME_KEY");
            // Defaults to true, so off-market products are listed unless the arguments set this
            // flag to false.
            showOffMarket = params.getBoolean("PRESET_SHOW_OFFMARKET_TOGGLE_KEY", true);

            // The adapter starts with no cursor; onQueryResult supplies the rows once the list
            // query finishes.
            ProductCursorAdapter adapter = new ProductCursorAdapter(getActivity(), null, 0);
            ListView list = (ListView)v.findViewById(R.id.monograph_how_supplied_listview);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
        }
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Moves the adapter's cursor to the tapped position to read that row's ProductId, then
        // looks up the full Product row in the background.
        if ((detailTask==null || detailTask.getStatus() != AsyncTask.Status.RUNNING) && adapterView.getAdapter() instanceof ProductCursorAdapter) {
            Cursor auxCursor = ((ProductCursorAdapter) adapterView.getAdapter()).getCursor();
            auxCursor.moveToPosition(position);
            String productId = auxCursor.getString(auxCursor.getColumnIndex("ProductId"));
            String query = "SELECT * FROM Product WHERE ProductId = "+productId;
            detailTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
                @Override
                public void onQueryResult(int taskId, Cursor cursor) {
                    // A Product is built and the detail screen opened only when exactly one row
                    // matches. A result with zero or several rows only shows a notice. The cursor
                    // is closed on both paths.
                    if(cursor.getCount()==1) {
                        cursor.moveToFirst();
                        Product product = new Product(cursor);
                        Bundle params = new Bundle();
                        params.putSerializable("ProductKey", product);
                        navigator.selectItemWithArgs(ProductDetailFragment.TAG, true, params);
                    } else {
                        ProgressHelper.clearNotice(getActivity(), "Got 0 or >=2 results.");
                    }
                    cursor.close();
                }

                @Override
                public boolean isStale() {
                    // Unlike the fragment's own isStale, this callback never reports itself stale.
                    return false;
                }
            });
            detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
            // The analytics event is sent as soon as the detail query starts, not when it returns.
            // Its label is the displayed long name and its custom dimension is the product id.
            String selectedProductName = auxCursor.getString(auxCursor.getColumnIndex("ProductName"));
            HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
            eventBuilder.setCategory(getString(R.string.ga_category_monographs))
                    .setAction(getString(R.string.ga_action_selectProduct))
                    .setLabel(selectedProductName)
                    .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), productId);
            AnalyticsTracker.sendEvent(getActivity(), eventBuilder);
        }
    }

    @Override
    public void onPause() {
        // Stops in-flight queries when the fragment leaves the foreground. onResume starts a fresh
        // list load, so the list is rebuilt on return.
        if(detailTask!=null && detailTask.getStatus()== AsyncTask.Status.RUNNING) {
            detailTask.cancel(true);
        }
        if(listTask!=null && listTask.getStatus()== AsyncTask.Status.RUNNING) {
            listTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so coming back from the detail screen re-runs the query and the
        // off-market cutoff uses the current time.
        loadProducts();
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_HowSuppliedProductsDuplicates));
        getView().requestFocus();
    }

    @Override
    public void onQueryResult(int taskId, Cursor cursor) {
        // changeCursor closes the cursor the adapter held before. Clearing listTask then records
        // that no list load is pending.
        ListView list = (ListView)getView().findViewById(R.id.monograph_how_supplied_listview);
        ((ProductCursorAdapter)list.getAdapter()).changeCursor(cursor);
        listTask = null;
    }

    @Override
    public boolean isStale() {
        // Reports stale once the fragment's view is gone, because onQueryResult needs that view to
        // find the list.
        return (getView() == null);
    }

    /**
     * Decodes the placeholder drawable only the first time it is called; every later call returns
     * the same shared bitmap.
     */
    private synchronized Bitmap loadPlaceholder(Context context) {
        if (placeholderBitmap == null) {
            placeholderBitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.product_image_placeholder_white);
        }
        return placeholderBitmap;
    }

    @Override
    public int getTabPosition() {
        return 24;
    }

    /**
     * Binds list rows by reading ProductId, ProductName, ManufacturerName, NDC9 and OffMarketDate
     * by name. These columns come from the list query in loadProducts.
     */
    private class ProductCursorAdapter extends CursorAdapter {

        Context context;

        public ProductCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
            this.context = context;
        }

        /**
         * Fills a new or recycled row: it cancels any earlier thumbnail load on the view, starts a
         * new one, sets the text fields, and marks the row red if it is off market.
         */
        private View bindProductRow(View view, Cursor cursor) {
            final String productId = cursor.getString(cursor.getColumnIndex("ProductId"));

            // Cancel any thumbnail load still running for a recycled row
            if(view.getTag(R.id.TAG_BITMAPTASK_ID)!=null && view.getTag(R.id.TAG_BITMAPTASK_ID) instanceof ThumbnailTask) {
                ((ThumbnailTask)view.getTag(R.id.TAG_BITMAPTASK_ID)).hideProgressBar();
                ((ThumbnailTask)view.getTag(R.id.TAG_BITMAPTASK_ID)).cancel(true);
            }
            // A new task is made on each bind and stored in the view's tag, so the next rebind of
            // the same recycled view can find it and cancel it. Thumbnails run one at a time on
            // the serial executor, apart from the thread pool used for the list and detail
            // queries.
            ThumbnailTask thumbnailTask = new ThumbnailTask(view, productId);
            view.setTag(R.id.TAG_BITMAPTASK_ID, thumbnailTask);
            thumbnailTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            TextView name = (TextView)view.findViewById(R.id.product_name_textview);
            name.setText(cursor.getString(cursor.getColumnIndex("ProductName")));

            TextView manufacturer = (TextView)view.findViewById(R.id.product_manufacturer_name_textview);
            manufacturer.setText(cursor.getString(cursor.getColumnIndex("ManufacturerName")));

            TextView ndc = (TextView)view.findViewById(R.id.product_ndc9_textview);
            ndc.setText(cursor.getString(cursor.getColumnIndex("NDC9")));

            View offMarketBorder = view.findViewById(R.id.product_off_market_border);
            TextView offMarketDate = (TextView)view.findViewById(R.id.product_offmarket_date_textview);
            String offMarketDateString = cursor.getString(cursor.getColumnIndex("OffMarketDate"));
            boolean isOffMarket = false;
            // Dates are parsed as yyyy-MM-dd in UTC. Parsing reads only the leading part of the
            // text, so any time after the date is ignored. A value that fails to parse leaves the
            // row marked as on market.
            if(offMarketDateString!=null && offMarketDateString.length()>0) {
                SimpleDateFormat sdfOffMarket = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                sdfOffMarket.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date d = sdfOffMarket.parse(offMarketDateString);
                    // A product counts as off market once the current time is past midnight UTC on
                    // its off-market date.
                    isOffMarket = new Date().after(d);
                } catch (ParseException e) {
                }
            }
            if(isOffMarket) {
                offMarketDate.setVisibility(View.VISIBLE);
                offMarketDate.setText(getString(R.string.offmarket));
                offMarketBorder.setBackgroundColor(context.getResources().getColor(R.color.warning_red));
            } else {
                offMarketDate.setVisibility(View.GONE);
                offMarketBorder.setBackgroundColor(context.getResources().getColor(R.color.white_bg));
            }

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            bindProductRow(view, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.listview_product_childview, null);
        }

        /**
         * Loads the first photo found for a product from the database and decodes its resized
         * image. photoCount then decides whether the row shows the single or the multiple
         * thumbnail frame.
         */
        private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

            private String productId;
            private final ImageView thumbnailView;
            private final View rowView;
            /**
             * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
             * thread's writes visible to onPostExecute.
             */
            private int photoCount = 0;

            public ThumbnailTask(View rowView, String productId) {
                this.rowView = rowView;
                this.thumbnailView = (ImageView)rowView.findViewById(R.id.product_thumbnail_imageview);
                this.productId = productId;
            }

            /**
             * Called before cancel on a recycled row, because a cancelled task never reaches
             * onPostExecute, which is where the spinner is otherwise hidden.
             */
            public void hideProgressBar() {
                if(rowView!=null) {
                    View progressBar = rowView.findViewById(R.id.img_progress_bar);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onCancelled() {
                if(thumbnailView!=null) {
                    thumbnailView.setImageBitmap(null);
                }
                super.onCancelled();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(rowView!=null) {
                    View progressBar = rowView.findViewById(R.id.img_progress_bar);
                    progressBar.setVisibility(View.VISIBLE);
                }
                // Clears the background and image so a recycled row does not show the previous
                // product's thumbnail while this one loads.
                if(thumbnailView!=null) {
                    thumbnailView.setBackgroundResource(0);
                    thumbnailView.setImageBitmap(null);
                }
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                // isCancelled is checked before and after each costly step, so a row rebound
                // during a fast scroll drops its work early and closes any open cursors.
                if(isCancelled()) {
                    return null;
                }
                // Short pause so a quick cancel skips the database work
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
                if(isCancelled()) {
                    return null;
                }
                // Finds photos linked to the product's packages, either of type P matched by
                // package id and version, or of type D matched by drug item id and version.
                // ph.Version is aliased as phVersion because several joined tables have a Version
                // column.
                String query = "SELECT ph.Version as phVersion, * FROM Package p " +
                        "INNER JOIN PackageVersionDrugItem pvdi ON " +
                        "p.PackageId = pvdi.PackageId AND p.Version = pvdi.PackageVersion " +
                        "INNER JOIN Photo ph on ((pvdi.PackageId = ph.Id AND pvdi.PackageVersion = ph.Version and ph.Type = 'P') " +
                        "OR (pvdi.DrugItemId = ph.Id AND pvdi.DrugItemVersion = ph.Version and ph.Type = 'D')) " +
                        "WHERE p.ProductId = "+productId;
                SQLiteDatabase db = DatabaseManager.getDatabase(getActivity(), "MainDB.db");
                Cursor auxPCursor = db.rawQuery(query, null);
                if(isCancelled()) {
                    auxPCursor.close();
                    return null;
                }
                if(auxPCursor.getCount()>0) {
                    // The number of matching photo rows; only the first row's file is loaded.
                    photoCount = auxPCursor.getCount();
                    auxPCursor.moveToFirst();
                    String filename = auxPCursor.getString(auxPCursor.getColumnIndex("Filename"));
                    String version = auxPCursor.getString(auxPCursor.getColumnIndex("phVersion"));
                    // Looks up the resized image for the first photo's filename and version.
                    Cursor auxIRCursor = db.rawQuery("SELECT * FROM Photo_Image_Resized WHERE Filename = '"+filename+"' AND Version = "+version+";", null);
                    if(isCancelled()) {
                        auxPCursor.close();
                        auxIRCursor.close();
                        return null;
                    }
                    if(auxIRCursor.getCount()>0) {
                        // When exactly one photo row matched, the number of resized rows for it
                        // decides the frame instead. For example, one photo with three resized
                        // rows gives photoCount 3, which selects the multiple-thumbnail
                        // background.
                        if(photoCount==1) {
                            photoCount = auxIRCursor.getCount();
                        }
                        auxIRCursor.moveToFirst();
                        byte[] blob = auxIRCursor.getBlob(auxIRCursor.getColumnIndex("ImageData"));
                        Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                        if(isCancelled()) {
                            auxPCursor.close();
                            auxIRCursor.close();
                            return null;
                        }
                        auxPCursor.close();
                        auxIRCursor.close();
                        return bitmap;
                    }
                }
                // Reached when no photo or no resized image was found; the null result makes
                // onPostExecute show the placeholder.
                auxPCursor.close();
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // getActivity is null once the fragment is detached, and then nothing is drawn.
                if(thumbnailView!=null && getActivity()!=null) {
                    if (result != null) {
                        thumbnailView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
                        // The image is drawn over a frame background: the multiple frame when more
                        // than one photo was counted, otherwise the single frame.
                        if (photoCount>1) {
                            thumbnailView.setBackgroundResource(R.drawable.mono_thumb_multiple);
                        } else {
                            thumbnailView.setBackgroundResource(R.drawable.mono_thumb_single);
                        }
                        thumbnailView.setImageBitmap(result);
                    } else {
                        Bitmap placeholder = loadPlaceholder(getActivity());
                        thumbnailView.setImageBitmap(placeholder);
                    }
                }
                if(rowView!=null) {
                    // Hides the spinner whether a photo was found or not.
                    View progressBar = rowView.findViewById(R.id.img_progress_bar);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

    }
}
