/*
 * Shows one package photo in an ImageView. onCreateView inflates the layout, and once the activity
 * exists the Photo from the "IMAGE_FILE_NAME" argument is passed to a PhotoBitmapTask, with
 * resizing after load enabled, which fills the view. Back presses and action bar setup do nothing
 * here.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.tasks.PhotoBitmapTask;
import com.valronor.elseviercp.ui.base.BaseFragment;

public class ProductImageFragment extends BaseFragment {

    private ImageView imageView;

    @Override
    public void onBackPressed() {

    }

    @Override
    protected void configureActionBar(ActionBar ab) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.monograph_product_detail_image_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView() is non-null and the image view exists.
        imageView = (ImageView) getView().findViewById(R.id.monograph_product_detail_image);
        Photo photo = (Photo) getArguments().getParcelable("IMAGE_FILE_NAME");
        PhotoBitmapTask task = new PhotoBitmapTask(getActivity(), imageView, true);
        task.setResizeAfterLoad(true);
        task.execute(new Photo[]{photo});
    }
}
