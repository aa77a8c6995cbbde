package com.torderel.android.search;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.torderel.android.search.SearchFilters.FilterCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * T must be both a Fragment and a ResultListener, so each item can be given to the base class and also
 * receive result categories.
 */
public class SearchPagerAdapter <T extends Fragment & SearchPagerAdapter.ResultListener> extends FragmentPagerAdapter{
	private final List<T> fragments = new ArrayList<T>();
	private final List<String> titles = new ArrayList<String>();
	private ArrayList<FilterCategory> results = new ArrayList<FilterCategory>();
  	
	public interface ResultListener {
		/**
		 * Receives the filter categories of the current search results.
		 * 
		 * @param categories
		 *            the filter categories
		 */
		void onResults(ArrayList<FilterCategory> categories);
	}
	
    public SearchPagerAdapter(FragmentManager fm, ViewPager p) {
        super(fm);
        // When a page is selected, the latest results are pushed to the fragment at that position. Fragments
        // get nothing from setResults until then.
        p.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// List.get throws for a position outside the list; it does not return null.
				if(fragments.get(position)!= null){
					fragments.get(position).onResults(results);
				}
			}
		});
    }
    @Override
    public T getItem(int position) {
        return fragments.get(position);
    }
    @Override
    public int getCount() {
        return fragments.size();
    }
    /**
     * Fragments and titles are appended together, so one position indexes both lists.
     */
    public void addFragment(T fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
         return titles.get(position);
    }
    /**
     * Stores the caller's list itself, so later changes to it are seen by the next push.
     */
    public void setResults(ArrayList<FilterCategory> results2) {
    	results = results2;
    
    }  
  }
