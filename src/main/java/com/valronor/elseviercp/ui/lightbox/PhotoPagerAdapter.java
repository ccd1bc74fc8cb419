package com.valronor.elseviercp.ui.lightbox;

import android.content.Context;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.tasks.PhotoBitmapTask;
import com.valronor.elseviercp.ui.custom.LockableViewPager;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.util.ArrayList;

/**
 * Adapter to handle the slide of pictures
 */
public class PhotoPagerAdapter extends PagerAdapter {

    Context context;
    ArrayList<Photo> photos;

    public PhotoPagerAdapter(Context context, ArrayList<Photo> photos) {
        this.context = context;
        this.photos = photos;
    }

    /**
     * Number of items in the adapter; one placeholder page when there are no photos
     */
    @Override
    public int getCount() {
        // A null list gives one placeholder page. An empty list gives zero pages.
        if (photos != null) {
            return photos.size();
        } else {
            return 1;
        }
    }

    /**
     * Checks whether the page view is the given key object
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so an identity check is enough.
        return view == object;
    }

    /**
     * Remove the image from the ViewPager
     */
    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object view) {
        container.removeView((View) view);
    }

    /**
     * Creates the photo view for the page and loads its image
     */
    @NonNull
    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        final PhotoView photoView = new PhotoView(container.getContext());

        if (photos != null) {
            // Each page starts its own task on the shared thread pool, so neighbouring pages load
            // in parallel. The position indexes photos directly.
            PhotoBitmapTask task = new PhotoBitmapTask(context, photoView, true);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photos.get(position));
        } else {
            photoView.setImageResource(R.drawable.product_image_placeholder_grey);
        }

        // Unlock the pager while the photo is at its original scale; lock it while zoomed
        photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rectF) {
                // Exact float comparison: the pager unlocks only at exactly scale 1.0. The cast
                // requires the container to be a LockableViewPager, otherwise it throws
                // ClassCastException.
                if (photoView.getScale() == 1.0f) {
                    ((LockableViewPager) container).setLocked(false);
                } else {
                    ((LockableViewPager) container).setLocked(true);
                }

            }
        });

        // The view is added to the container before being returned. destroyItem later removes this
        // same object.
        container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
        return photoView;
    }
}
