package com.torderel.android.ui.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.ui.fragment.QualitySearchFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Activity which displays a quality search and a list fragment and allows selection of qualities for addition to the task.
 */
public class WBQualitySearchActivity extends ToolbarActivity implements QualitySearchFragment.QualitySelectionListener {

	/**
	 * Current selection; replaced as a whole by onQualitiesSelected and returned as "Quality_List"
	 * when the add button is pressed.
	 */
	private ArrayList<String> selectedQualities;
	private QualitySearchFragment qualityListFragment;
	private TextView addButton;
	private QualitySearchFragment searchResultsFragment;
	private SearchView searchView;
	/**
	 * Set on a back-stack change that restores a query so that the query submitted by the listener's own setQuery
	 * call is skipped once by the text listener's onQueryTextSubmit().
	 */
	private boolean ignoreNextQuery;

	private final String logTag = "WBQualitySearchActivity";
	private TextView summaryText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quality_search);

		addButton = (TextView) findViewById(R.id.qualitysearch_tv_add);
		summaryText = (TextView) findViewById(R.id.qualitysearch_tv_text);
		addButton.setVisibility(View.INVISIBLE);

		qualityListFragment = new QualitySearchFragment();

		this.addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The result has to be set before finish so that the caller receives the
				// selection.
				refreshCaptcha();
				finish();
			}
		});

		super.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			//stores previous search query so that when a search result is selected we can go back to it
			private CharSequence lastQuery;

			@Override
			public void onBackStackChanged() {

				int stackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
				ignoreNextQuery = stackEntryCount != 1 && lastQuery != null && TextUtils.getTrimmedLength(lastQuery) > 0;

				if (stackEntryCount == 1) {
					// a list fragment was pushed: remember the query, then clear and collapse the search view
					lastQuery = searchView.getQuery();
					searchView.setQuery("", true);
					searchView.setIconified(true);
				} else {
					// Leaving the results list drops searchResultsFragment, so later queries go to
					// qualityListFragment again.
					searchResultsFragment = null;
					if (!TextUtils.isEmpty(lastQuery)) {
						// back on the main list: restore the remembered query
						searchView.setIconified(false);
						searchView.setQuery(lastQuery, true);
					}
				}
			}
		});

		handleIntent(getIntent());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		getMenuInflater().inflate(R.menu.wbquality_search, menu);
		// Get the SearchView set up.
		final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		final MenuItem searchMenuItem = menu.findItem(R.id.search);
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		tintTextWhite(searchView);

		// Clears the cursor drawable of the search text field through reflection
		int searchSrcTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		AutoCompleteTextView searchEditText = (AutoCompleteTextView) searchView.findViewById(searchSrcTextId);
		// Failure to find or set the private field is ignored, and the search field keeps its
		// default cursor.
		try {
			Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
			mCursorDrawableRes.setAccessible(true);
			mCursorDrawableRes.set(searchEditText, 0);
		} catch (Exception e) {
		}

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				if (!ignoreNextQuery) {
					// Queries go to the results fragment while one is showing, otherwise to the
					// main list.
					if (searchResultsFragment == null) {
						qualityListFragment.setSearchQuery(query);
					} else {
						searchResultsFragment.setSearchQuery(query);
					}
				} else
					ignoreNextQuery = false;
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return true;
			}
		});

		return true;
	}

	/**
	 * Walks the view tree recursively and turns the text and hint of every TextView white; null
	 * views are skipped.
	 */
	private void tintTextWhite(View view) {
		if (view != null) {
			if (view instanceof TextView) {
				((TextView) view).setTextColor(Color.WHITE);
				((TextView) view).setHintTextColor(Color.WHITE);
			} else if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup) view;
				for (int i = 0; i < viewGroup.getChildCount(); ++i)
					tintTextWhite(viewGroup.getChildAt(i));
			}
		}
	}


	// Logs a search query and shows the list fragment with the already selected qualities.
	private void handleIntent(Intent intent) {

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Log.d(logTag, query);
		}
		// The intent must carry "Quality_List"; a null list fails at size().
		selectedQualities = intent.getStringArrayListExtra("Quality_List");
		if (selectedQualities.size() > 0) {

			// The count and 20 fill the two numbers of the format string, e.g. 3 selected gives 3
			// and 20.
			this.summaryText.setText(getString(R.string.you_added_selected_n_m_quaities, selectedQualities.size(), 20));
		} else {
			this.summaryText.setText(getString(R.string.you_can_add_upto_max_qualities));
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Bundle args = new Bundle();
		args.putStringArrayList("List", selectedQualities);
		// a copy of the current selection is passed as the list to disable
		args.putStringArrayList("Disable_List", new ArrayList<String>(selectedQualities));
		qualityListFragment.setArguments(args);

		fragmentTransaction.replace(R.id.qualitysearch_fragment_container, qualityListFragment);
		fragmentTransaction.commit();
	}


	/**
	 * Open a new fragment to display the quality details based on the parameters selected.
	 */

	public void showListFragment(String dimension, String title, String description, ArrayList<String> selectedQualities) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		searchResultsFragment = new QualitySearchFragment();
		Bundle args = new Bundle();
		// Task lists are recognised by comparing dimension with the R.string.tasks text.
		boolean isTaskList = dimension.equals(getString(R.string.tasks));
		args.putBoolean("Is_task_list", isTaskList);
		args.putString("List_id", description);
		args.putString("List_title", title);
		// The full selection comes from the field, while the disable list is the parameter, which
		// shadows the field.
		args.putStringArrayList("List", this.selectedQualities);
		args.putStringArrayList("Disable_List", selectedQualities);
		searchResultsFragment.setArguments(args);
		fragmentTransaction.replace(R.id.qualitysearch_fragment_container, searchResultsFragment).addToBackStack(null).commit();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	/**
	 * Only sets the OK result carrying the selection; the caller finishes the activity.
	 */
	private void refreshCaptcha() {
		Intent result = new Intent();
		result.putStringArrayListExtra("Quality_List", selectedQualities);
		setResult(Activity.RESULT_OK, result);

	}

	/**
	 * Called when the selection in the list fragment changes.
	 */
	@Override
	public void onQualitiesSelected(ArrayList<String> selectedQualities) {
		this.selectedQualities = selectedQualities;
		// The add button is visible only while at least one quality is selected.
		if (this.selectedQualities.size() > 0) {
			this.addButton.setVisibility(View.VISIBLE);
			this.summaryText.setText(getString(R.string.you_added_selected_n_m_quaities,
					this.selectedQualities.size(), 20));
		} else {
			this.addButton.setVisibility(View.INVISIBLE);
			this.summaryText.setText(getString(R.string.you_can_add_upto_max_qualities));

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(getString(R.string.quality_header));

	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
