package com.torderel.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torderel.android.ui.fragment.ImageViewerFragment;

import java.util.List;

/**
 * The gallery's pages: one ImageViewerFragment for each image URL of the list it is given.
 */
public class UrlPagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> urls;

    public UrlPagerAdapter(FragmentManager fragmentManager, List<String> urls) {
        super(fragmentManager);
        this.urls = urls;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageViewerFragment.newInstance(urls.get(position));
    }

    @Override
    public int getCount() {
        return urls.size();
    }
}
