/*
 * Supplies the contact pager's pages straight from ContactsTab, with no fragments. Position n maps
 * to the nth enum constant for both the inflated layout and the title. Each page view is also the
 * key object, so isViewFromObject compares by identity. When the last position is instantiated,
 * the listener is told, so the host can look up views inside the pages.
 */
package com.torderel.android.sc.presentation.ui.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class TabPagerAdapter(
        private val mContext: Context,
        private val listener: PagerListener
) : PagerAdapter() {
    interface PagerListener {
        fun onLastPageAdded()
    }

    /**
     * Inflates without attaching and then adds the view itself, as a PagerAdapter must, then
     * returns the view as the page key.
     */
    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val customPagerEnum = ContactsTab.values()[position]
        val inflater = LayoutInflater.from(mContext)
        val layout = inflater.inflate(customPagerEnum.layoutRes, collection, false) as ViewGroup
        collection.addView(layout)
        // Fires on every instantiation of the last page, not only the first one.
        if (position == count - 1) {
            listener.onLastPageAdded()
        }
        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        return ContactsTab.values().size
    }

    /**
     * instantiateItem returns the page view itself, so the view and the key are the same object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val customPagerEnum = ContactsTab.values()[position]
        return mContext.getString(customPagerEnum.titleResId)
    }
}
