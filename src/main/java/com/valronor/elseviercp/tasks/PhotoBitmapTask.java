/*
 * Loads a photo's image bytes from MainDB.db on a background thread, decodes them into a bitmap
 * and shows it in an ImageView that is held only weakly. After the local bitmap is shown, if
 * downloading was requested and the device is online, a bitmap from the application cache (keyed
 * by filename) replaces it. When the cache has none, a PhotoDownloadTask is started to fetch the
 * image from the server. Resizing to the parent's size is optional and is applied each time a
 * bitmap is shown.
 */
package com.valronor.elseviercp.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.valronor.elseviercp.application.ElsevierApplication;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.util.KeyboardUtils;
import com.valronor.elseviercp.util.SqlQueries;

import java.lang.ref.WeakReference;

public class PhotoBitmapTask extends AsyncTask<Photo, Void, Bitmap> {
    /**
     * Held weakly so a pending task does not keep a discarded view alive; once it is cleared,
     * showing a bitmap does nothing.
     */
    private final WeakReference<ImageView> imageViewRef;
    /**
     * Set in doInBackground and read again in onPostExecute for its Filename.
     */
    private Photo photo;
    private Context context;
    private boolean downloadIfMissing;
    /**
     * False by default; set it through setResizeAfterLoad before the task runs, since showBitmap
     * reads it on the UI thread.
     */
    boolean resizeAfterLoad = false;

    public PhotoBitmapTask(Context context, ImageView imageView, boolean shouldDownload) {
        this.context = context;
        this.imageViewRef = new WeakReference<>(imageView);
        this.downloadIfMissing = shouldDownload;
    }

    private void showBitmap(Bitmap bitmap) {
        ImageView imageView = imageViewRef.get();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            if (resizeAfterLoad) {
                fitToParent(imageView);
            }
        }
    }

    public void setResizeAfterLoad(boolean resizeAfterLoad) { this.resizeAfterLoad = resizeAfterLoad; }

    @Override
    protected Bitmap doInBackground(Photo... photoParam) {
        //Before starting a new request, cancel the old request if one exists
        if (imageViewRef.get() != null) {
            // The ImageView is the tag PhotoDownloadTask puts on its request, so this drops any
            // download still queued for the same view.
            ElsevierApplication.getInstance().getRequestQueue().cancelAll(imageViewRef.get());
        }

        photo = photoParam[0];
        // A null photo gives a null bitmap, so onPostExecute shows nothing and starts no download.
        if (photo == null) {
            return null;
        }
        String query = SqlQueries.photoQuery(photo);
        SQLiteDatabase database = DatabaseManager.getDatabase(context, "MainDB.db");
        Cursor photoCursor = database.rawQuery(query, null);
        Bitmap bitmap = null;
        // Only the first row is used; with no rows the result stays null.
        if (photoCursor.getCount() > 0) {
            photoCursor.moveToFirst();
            int blobColumnIndex = photoCursor.getColumnIndex("ImageData");
            byte[] blob = photoCursor.getBlob(blobColumnIndex);
            // decodeByteArray returns null for bytes it cannot decode, which onPostExecute treats
            // like a missing image.
            bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        }
        photoCursor.close();
        return bitmap;
    }

    private void fitToParent(ImageView imageView) {
        Drawable imageViewDrawable = imageView.getDrawable();
        if (imageViewDrawable == null) {
            return;
        }
        // The cast holds because showBitmap has just set the image with setImageBitmap.
        Bitmap bitmap = ((BitmapDrawable) imageViewDrawable).getBitmap();
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        if (bitmapWidth > 0 && bitmapHeight > 0) {
            int viewWidth = ((View) imageView.getParent()).getWidth();
            int viewHeight = ((View) imageView.getParent()).getHeight();
            Matrix m = new Matrix();
            // The two axes scale independently, so the aspect ratio is not kept; a 200x100 bitmap
            // in a 400x400 parent scales by 2.0 and 4.0.
            m.postScale((float) viewWidth / bitmapWidth, (float) viewHeight / bitmapHeight);
            // A parent not yet laid out has no size to fit, so the bitmap stays as loaded.
            if (viewWidth > 0 && viewHeight > 0) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, m, true);
            }
            // The drawable is replaced even when no scaling was applied.
            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // A download is only considered after a local bitmap was decoded; a photo missing from the
        // database shows nothing and fetches nothing.
        if (imageViewRef != null && bitmap != null) {
            showBitmap(bitmap);
            if (downloadIfMissing && KeyboardUtils.isOnline(context)) {
                // The same Filename key is used by PhotoDownloadTask when it caches a downloaded
                // bitmap, so an image is fetched at most once while it stays cached.
                Bitmap legacyBitmap = ElsevierApplication.getInstance().getBitmapCache().get(photo.Filename);
                if (legacyBitmap == null) {
                    //Download the bitmap from the server
                    PhotoDownloadTask photoDownloadTask = new PhotoDownloadTask(context, photo, imageViewRef.get());
                    // The thread pool executor lets several downloads start in parallel instead of
                    // waiting on the default serial executor.
                    photoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photo);
                } else {
                    showBitmap(legacyBitmap);
                }
            }
        }
    }
}
