/*
 * Pages images in a ViewPager. Each page inflates img_item and loads the file's download URL with
 * Glide, showing a photo placeholder until it arrives. Tapping the image shows a toast and hands
 * the same URL to FileUtils to download it under "/post" and open it. A file with an empty or null
 * URL still takes a page, but its image view is hidden. instantiateItem returns the inflated view
 * itself as the page key, so isViewFromObject compares by identity and destroyItem removes that
 * view.
 */
package com.taldezo.erpandroidapp.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.java.Files;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends PagerAdapter {

    /**
     * The empty list is replaced by the constructor's list, so getCount reads the list the caller
     * passed.
     */
    private List<Files> imageList = new ArrayList<>();
    private Context context;

    public ImageAdapter(List<Files> imageList, Context context) {
        this.imageList = imageList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
        View imgLayout = LayoutInflater.from(container.getContext())
                .inflate(R.layout.img_item, container, false);

        final ImageView imageView = imgLayout.findViewById(R.id.item_img);
        // Only a non-empty URL is loaded and made tappable.
        if(imageList.get(position).getDownloadUrl() != null && !TextUtils.isEmpty(imageList.get(position).getDownloadUrl())) {
            Glide.with(context)
                    .load(imageList.get(position).getDownloadUrl())
                    .placeholder(container.getContext().getResources().getDrawable(R.drawable.baseline_photo_library_24))
                    .dontAnimate()
                    .into(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.createToast( context , "Loading Image , please wait! ");
                    // The URL is read from the list again by position when the tap happens, not
                    // when the page is built.
                    FileUtils.downloadFileToOpen(imageList.get(position).getDownloadUrl(), context, "/post", null);
                }
            });
        }
        else imageView.setVisibility(View.GONE);

        // The page must be added to the container here, because the pager shows only views added
        // in instantiateItem.
        container.addView(imgLayout);
        return imgLayout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Works because instantiateItem returned the page view itself as its key object.
        return view == o;
    }
}
