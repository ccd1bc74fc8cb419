/*
 * Builds the server URL for a photo from its filename and version, queues a Volley PhotoRequest
 * and receives the result through the BitmapListener callbacks. A loaded bitmap is stored in the
 * application bitmap cache under its filename, where PhotoBitmapTask looks before downloading
 * again, and is then shown in the weakly held ImageView. Errors leave the current image unchanged.
 */
package com.valronor.elseviercp.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.valronor.elseviercp.R;
import com.valronor.elseviercp.application.ElsevierApplication;
import com.valronor.elseviercp.network.BitmapListener;
import com.valronor.elseviercp.network.PhotoRequest;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.preferences.PreferenceStore;

import java.lang.ref.WeakReference;

public class PhotoDownloadTask extends AsyncTask<Photo, Void, Void> implements BitmapListener {
    public final WeakReference<ImageView> imageViewRef;
    private Context context;
    private Photo photo;

    /**
     * Package-private; PhotoBitmapTask creates it with the photo whose local bitmap it has just
     * shown.
     */
    PhotoDownloadTask(Context context, Photo photo, ImageView imageView) {
        this.context = context;
        this.photo = photo;
        imageViewRef = new WeakReference<>(imageView);
    }

    private void showBitmap(Bitmap bitmap) {
        ImageView imageView = imageViewRef.get();
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ElsevierApplication.getInstance().getBitmapCache().put(photo.Filename, bitmap);
        showBitmap(bitmap);
    }

    @Override
    protected Void doInBackground(Photo... photo) {
        // The varargs parameter is ignored and the photo given to the constructor is used;
        // filename a.jpg with version 3 gives "filename=a.jpg&versionid=3".
        String slug = "filename=" + this.photo.Filename + "&versionid=" + this.photo.Version;
        // A stored base URL takes precedence; a missing or empty one falls back to the string
        // resource.
        String baseUrl = PreferenceStore.getString(context, "PHOTO_BASE_URL_KEY");
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = context.getString(R.string.photo_base_url);
        }
        String legacyPhotoUrl = baseUrl + "/api/Photo/GetPhotoImage?" + slug;
        Request<Bitmap> photoRequest = new PhotoRequest(context, Request.Method.GET, legacyPhotoUrl, this);
        // doInBackground only enqueues the request; Volley runs it on its own threads and reports
        // back through onBitmapLoaded or onBitmapError.
        ElsevierApplication.getInstance().getRequestQueue().add(photoRequest);
        // Tagging with the ImageView lets PhotoBitmapTask cancel this request when the same view
        // loads another photo.
        photoRequest.setTag(imageViewRef.get());
        return null;
    }

    @Override
    public void onBitmapError(VolleyError error) {
        //Do nothing.
    }
}
