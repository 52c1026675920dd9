/*
 * Builds a new ImageView for each page the pager requests and has Glide load the path at that
 * position into it, with a placeholder shown meanwhile. It then adds the view to the container at
 * full size. That view is the page's key object, which is why isViewFromObject compares by
 * identity and destroyItem removes it.
 */
package com.hikvision.automobile.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.hikvision.automobile.R;

import java.util.List;

/**
 * One full-screen image per page, from a device URL or a local path.
 */
public class ImageViewPagerAdapter extends PagerAdapter {
    private List<String> mPaths;

    public ImageViewPagerAdapter(List<String> paths) {
        mPaths = paths;
    }

    @Override
    public int getCount() {
        return mPaths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView iv = new ImageView(container.getContext());
        // FIT_CENTER keeps the whole image visible with its aspect ratio, letterboxed inside the
        // page.
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(container.getContext()).load(mPaths.get(position))
                .placeholder(R.drawable.img_default_image)
                .into(iv);
        container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
