/*
 * Loads a product's detail data from MainDB.db on a background thread: therapeutic equivalence,
 * storage, classifications, packages with their drug item attributes and photos, and pregnancy
 * risk ratings. The results collect in fields and are passed together to the listener in
 * onPostExecute. The database is opened in onPreExecute before doInBackground uses it, and the
 * progress bar shown there is hidden on completion or cancellation. Cancellation is checked
 * between queries, so a cancelled task stops early and leaves later fields unset.
 */
package com.valronor.elseviercp.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.model.PackageInfo;
import com.valronor.elseviercp.pojo.Classification;
import com.valronor.elseviercp.pojo.DrugItemAttribute;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.pojo.PregnancyRiskRatings;
import com.valronor.elseviercp.pojo.ProductStorage;
import com.valronor.elseviercp.pojo.ProductTherapeuticEquivalence;
import com.valronor.elseviercp.util.ProgressHelper;

import java.util.ArrayList;

public class ProductDataTask extends AsyncTask<Void, Void, Void> {

    public interface ProductDataListener {
        void onDataLoaded(ProductTherapeuticEquivalence therapeuticEquivalence,
                          ArrayList<ProductStorage> storages,
                          ArrayList<Classification> classifications,
                          ArrayList<PackageInfo> packageItems,
                          PregnancyRiskRatings pregnancyRatings);
    }

    Context context;
    ProductDataListener callback;
    String productId;

    SQLiteDatabase database;

    /**
     * Stays null when the product has no equivalence row.
     */
    ProductTherapeuticEquivalence therapeuticEquivalence;
    /**
     * Each list is created just before its query, so it is null if the task stopped earlier and
     * empty if its query found no rows.
     */
    ArrayList<ProductStorage> storages;
    ArrayList<Classification> classifications;
    ArrayList<PackageInfo> packageItems;
    /**
     * Stays null when no product row matches or the query throws SQLiteException.
     */
    PregnancyRiskRatings pregnancyRatings;


    public ProductDataTask(Context context, ProductDataListener callback, String productId) {
        this.context = context;
        this.callback = callback;
        this.productId = productId;
    }

    @Override
    public void onCancelled(Void param) {
        ProgressHelper.hideProgressBar(context);
        super.onCancelled(param);
    }

    @Override
    protected void onPostExecute(Void param) {
        ProgressHelper.hideProgressBar(context);
        // The callback is optional; with none set, the loaded data is simply discarded.
        if (callback != null && !isCancelled()) {
            callback.onDataLoaded(therapeuticEquivalence, storages, classifications, packageItems, pregnancyRatings);
        }
    }

    @Override
    public void onPreExecute() {
        ProgressHelper.showProgressBar(context);
        // Obtained on the UI thread before doInBackground starts, which reads this field.
        database = DatabaseManager.getDatabase(context, "MainDB.db");
    }

    @Override
    protected Void doInBackground(Void... arg) {

        // Bound to the ? placeholder of each query that uses it, so the id needs no quoting.
        String[] productIdArgs = new String[]{productId};

        String therapeuticEquivalenceQuery = "SELECT * from ProductTherapeuticEquivalence where ProductID = ?";
        Cursor therapeuticEquivalenceCursor = database.rawQuery(therapeuticEquivalenceQuery, productIdArgs);
        // Only the first matching row is read.
        if (therapeuticEquivalenceCursor.moveToNext()) {
            therapeuticEquivalence = new ProductTherapeuticEquivalence(therapeuticEquivalenceCursor);
        }
        therapeuticEquivalenceCursor.close();

        if (isCancelled()) return null;

        String storageQuery = "SELECT * FROM ProductStorage where ProductID = ?";
        Cursor storageCursor = database.rawQuery(storageQuery, productIdArgs);
        storages = new ArrayList<>();
        while (storageCursor.moveToNext()) {
            ProductStorage storage = new ProductStorage(storageCursor);
            storages.add(storage);
        }
        storageCursor.close();

        if (isCancelled()) return null;

        String classificationQuery = "SELECT * FROM Classification where ProductId = ?";
        Cursor classificationCursor = database.rawQuery(classificationQuery, productIdArgs);
        classifications = new ArrayList<>();
        while (classificationCursor.moveToNext()) {
            Classification classification = new Classification(classificationCursor);
            classifications.add(classification);
        }
        classificationCursor.close();

        if (isCancelled()) return null;

        // The join yields one row per drug item of a package version, so a package with three drug
        // items becomes three PackageInfo entries.
        String packageQuery =
                "SELECT * FROM Package p INNER JOIN PackageVersionDrugItem pvdi on p.PackageId = pvdi.PackageId " +
                        "and p.Version = pvdi.PackageVersion WHERE p.ProductId = ?";
        Cursor packageCursor = database.rawQuery(packageQuery, productIdArgs);
        packageItems = new ArrayList<>();
        while (packageCursor.moveToNext()) {
            PackageInfo packageInfo = new PackageInfo(packageCursor);
            packageItems.add(packageInfo);
        }
        packageCursor.close();

        if (isCancelled()) return null;

        // Each package entry costs two more queries, so n entries run 2n queries before the
        // ratings query.
        for (PackageInfo packageItem : packageItems) {
            String drugItemAttributeQuery = "SELECT * from DrugItemAttribute where DrugItemId = " + packageItem.drugItemId + " AND Type IN ('I', 'A') ORDER BY IngredientOrder, Value";
            Cursor drugItemAttributesCursor = database.rawQuery(drugItemAttributeQuery, null);
            while (drugItemAttributesCursor.moveToNext()) {
                DrugItemAttribute drugItemAttribute = new DrugItemAttribute(drugItemAttributesCursor);
                packageItem.drugItemAttributes.add(drugItemAttribute);
            }
            drugItemAttributesCursor.close();

            // A photo matches as a package photo (type P) by package id and version, or as a drug
            // item photo (type D) by drug item id and version; rows are chosen by package id
            // alone, across every drug item row of that package.
            String photoQuery =
                    "SELECT * " +
                            "FROM PackageVersionDrugItem pvdi " +
                            "INNER JOIN Photo ph ON ((pvdi.PackageId = ph.Id " +
                            "AND pvdi.PackageVersion = ph.Version and ph.Type = 'P') OR " +
                            " (pvdi.DrugItemId = ph.Id " +
                            "AND pvdi.DrugItemVersion = ph.Version and ph.Type = 'D')) WHERE pvdi.PackageId = "
                            + packageItem.packageId;

            Cursor photosCursor = database.rawQuery(photoQuery, null);
            while (photosCursor.moveToNext()) {
                Photo photo = new Photo(photosCursor);
                packageItem.photos.add(photo);
            }
            photosCursor.close();

            if (isCancelled()) return null;
        }
        // The LEFT JOINs keep the product row when a trimester code is unset, so that trimester's
        // text is null instead of the row being lost.
        String pregnancyRatingsQuery =
                "SELECT prc1.description trimester1_text, prc2.description trimester2_text, prc3.description trimester3_text " +
                        "FROM Product p " +
                        "LEFT JOIN PregnancyRiskCode prc1 on (p.trimester1=prc1.pregnancyriskcodeid) " +
                        "LEFT JOIN PregnancyRiskCode prc2 on (p.trimester2=prc2.pregnancyriskcodeid) " +
                        "LEFT JOIN PregnancyRiskCode prc3 on (p.trimester3=prc3.pregnancyriskcodeid) " +
                        "WHERE p.productid=?";

        // Only this query is guarded, so a failure here leaves pregnancyRatings null while the
        // earlier results are still delivered.
        try {
            Cursor pregnancyRatingsCursor = database.rawQuery(pregnancyRatingsQuery, productIdArgs);
            if (pregnancyRatingsCursor.moveToNext()) {
                pregnancyRatings = new PregnancyRiskRatings(pregnancyRatingsCursor);
            }
            pregnancyRatingsCursor.close();
            if (isCancelled()) return null;
        } catch (SQLiteException sqle) {
            // Pregnancy ratings are optional; query failures are ignored.
        }
        return null;
    }
}
