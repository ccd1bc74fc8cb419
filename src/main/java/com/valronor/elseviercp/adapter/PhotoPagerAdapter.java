/*
 * Pages through a list of photos, creating one ImageView per page as the pager asks for it. Each
 * view is added to the container at once and filled in the background by PhotoBitmapTask; the view
 * doubles as the page key, so isViewFromObject compares identity and destroyItem removes that same
 * view.
 */
package com.valronor.elseviercp.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.tasks.PhotoBitmapTask;

import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {
	
	private final Context context;
	
	private List<Photo> photos;
	
	
	public PhotoPagerAdapter(final Context context, final List<Photo> photos) {
		this.context = context;
		this.photos	 = photos;
	}

	
	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		// Remove the view
		container.removeView((ImageView)object);
	}
	
	
	@Override
	public int getCount() {
		return photos.size(); 
	}
	
	
	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {		
		//Create the view and load the photo into it
		final ImageView view = new ImageView(context);
		
		final Photo photo = photos.get(position);
		
		// Running on the thread pool executor lets several pages load their bitmaps in parallel
		// instead of queueing on one serial thread.
		final PhotoBitmapTask photoTask = new PhotoBitmapTask(context, view, true);
		photoTask.setResizeAfterLoad(true);
		photoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photo);
		
		view.setScaleType(ImageView.ScaleType.FIT_XY);

		container.addView(view);
		
		// Returning the view itself makes it the key that isViewFromObject and destroyItem
		// receive.
		return view;
	}
	
	
	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		return view == object;
	}
}
