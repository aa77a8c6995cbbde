/*
 * Puts a SearchView into the options menu and forwards queries to the subclass through
 * onSearchQuery. onActivityCreated turns the menu on, onCreateOptionsMenu inflates and styles the
 * search field, and queryListener decides which changes are forwarded. With instantSearch every
 * text change is a query; otherwise only submits and the clearing of a non-empty searchQuery are
 * forwarded. expandSearch and collapseSearch rely on views stored by onCreateOptionsMenu.
 */
package com.torderel.android.ui.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.equiis.collaborator.R;

import java.lang.reflect.Field;

public abstract class SearchFragment extends Fragment {

	/**
	 * Reset to empty on every resume and never set otherwise in this class, so a subclass must
	 * store the active query here for a clear to be forwarded.
	 */
	public String searchQuery = "";
	private boolean instantSearch;
	private SearchManager searchManager;
	private MenuItem searchMenuItem;
	private SearchView searchView;
	/**
	 * String resource id shown as the search field's hint.
	 */
	private final int hintResId;

	public SearchFragment(int hint) {
		hintResId = hint;
	}

	public void setInstantSearch(boolean qs) {
		instantSearch = qs;
	}

	public abstract void onSearchQuery(String searchQuery);

	private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String str) {
			onSearchQuery(str);
			// Returning false lets the SearchView run its default submit handling after the
			// subclass has been notified.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Without instant search, only react when a previous query has been cleared
			if (instantSearch || (!TextUtils.isEmpty(searchQuery) && TextUtils.isEmpty(newText))) {
				onSearchQuery(newText);
				return true;
			}
			return false;
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		searchQuery = "";
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		// Removes items added by the activity or other fragments, so only this menu's items
		// remain.
		menu.clear();
		inflater.inflate(R.menu.menu_selectmembers, menu);
		searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(queryListener);
		// Looks up the appcompat SearchView's inner text field by its id.
		final AutoCompleteTextView editText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

		// Any failure here, other than in the reflected private field lookup, is logged and skips
		// every later step, including focus and the hint.
		try {
			LinearLayoutCompat.LayoutParams mcc = (LinearLayoutCompat.LayoutParams) searchView.getChildAt(0)
					.getLayoutParams();
			// The first child must have LinearLayoutCompat.LayoutParams or the cast throws. The negative
			// dip_8 margin pulls it left.
			mcc.setMargins(-getResources().getDimensionPixelSize(R.dimen.dip_8), 0, 0, 0);
			editText.setPadding(0, 0, 0, 0);

			// A zero cursor drawable makes the cursor use the text colour
			try {
				Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
				f.setAccessible(true);
				f.set(editText, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			editText.setTextColor(Color.WHITE);
			editText.setHintTextColor(Color.WHITE);

			editText.requestFocus();

			editText.setHint(getString(hintResId));

		} catch (Exception e) {
			e.printStackTrace();
		}

		searchView.setOnSearchClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Reads the action view again from the menu captured here and collapses it;
				// returning false also lets the SearchView apply its default close handling.
				SearchView searchView1 = (SearchView) menu.findItem(R.id.action_search).getActionView();
				searchView1.onActionViewCollapsed();
				return false;
			}
		});
	}

	/**
	 * searchView and searchMenuItem are null until onCreateOptionsMenu has run, so calling this
	 * earlier throws.
	 */
	protected void expandSearch() {
		searchView.onActionViewExpanded();
		searchMenuItem.expandActionView();
	}

	protected void collapseSearch() {
		searchView.onActionViewCollapsed();
		searchMenuItem.collapseActionView();
	}
}
