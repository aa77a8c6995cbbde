/*
 * Supplies a ViewPager with one page per SelectReaderTab. Each page's layout is inflated into the
 * container on demand and removed when the page is destroyed. The inflated view is itself the page
 * key, so isViewFromObject compares by identity. Each time the page at the last position is
 * instantiated, the listener is called, so it must not be null.
 */
package com.torderel.android.create;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TabPagerAdapter extends PagerAdapter {

  public interface OnLastTabAddedListener {
    void onLastTabAdded();
  }

  private Context context;
  private OnLastTabAddedListener listener;

  public TabPagerAdapter(Context context, OnLastTabAddedListener listener) {
    this.context = context;
    this.listener = listener;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Position maps straight onto enum order, so position 1 is TEAMS; a position outside
    // 0..getCount()-1 throws ArrayIndexOutOfBoundsException.
    SelectReaderTab tab = SelectReaderTab.values()[position];
    // attachToRoot is false, so inflate returns the layout itself, which the next line attaches.
    ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(tab.getLayoutRes(),
        container, false);
    container.addView(layout);

    // Notify the listener once the last tab has been added
    if (position == getCount() - 1) listener.onLastTabAdded();

    return layout;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public int getCount() {
    return SelectReaderTab.values().length;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    SelectReaderTab tab = SelectReaderTab.values()[position];
    return context.getString(tab.getTitleRes());
  }

}
