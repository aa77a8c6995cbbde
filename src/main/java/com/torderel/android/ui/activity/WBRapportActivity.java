/*
 * Hosts one of two rapport screens, chosen by the serializable "item" extra. RAPPORT_LIST builds a
 * list screen that receives the "user_id" extra (default "0") in its arguments, and ABOUT_RAPPORT
 * builds an about screen. The activity installs its own toolbar and adds the chosen fragment to
 * the container in onCreate. It also wires the menu's search view to the activity's searchable
 * configuration. A result for request 2003 reloads the list when the returned intent flags a
 * removed rapport.
 */
package com.torderel.android.ui.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.equiis.collaborator.R;
import com.torderel.android.ui.fragment.AboutRapportFragment;
import com.torderel.android.ui.fragment.AboutRapportsFragment;
import com.torderel.android.ui.fragment.RapportListFragment;

public class WBRapportActivity extends ToolbarActivity {
    private Toolbar toolbar4;
    /**
     * Read from the "item" extra. A missing extra gives null, and the switch on a null enum
     * throws.
     */
    AboutRapportsFragment.RapportTarget rapportType;
    /**
     * The fragment added to the container. onActivityResult casts it to RapportListFragment.
     */
    Fragment fragment = null;
    private SearchManager searchManager;
    private SearchView searchView;
    public static String USER_ID_EXTRA = "user_id";
    /**
     * Starts as "0" and is set back to "0" whenever the extra is absent.
     */
    private String userId = "0";

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK results are handled here. Any other result code goes to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request 2003 reloads only when the "is_RemoveRapport" extra is true. The cast
                // assumes the list screen was chosen.
                case 2003:
                    if (data != null && data.getBooleanExtra("is_RemoveRapport", false))
                        ((RapportListFragment) fragment).reload();
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rapport);
        toolbar4 = (Toolbar) findViewById(R.id.tabanim_toolbar);
        setSupportActionBar(toolbar4);
        rapportType = (AboutRapportsFragment.RapportTarget) getIntent().getSerializableExtra("item");
        userId = getIntent().getStringExtra(USER_ID_EXTRA);
        if(userId==null)
        userId="0";
        switch (rapportType) {

            case RAPPORT_LIST:
                Bundle bundle = new Bundle();
                fragment = new RapportListFragment();
                bundle.putString(USER_ID_EXTRA, userId);
                fragment.setArguments(bundle);

                break;
            case ABOUT_RAPPORT:
                fragment = new AboutRapportFragment();
                break;
        }

        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_rapport, menu);
        // The search view gets its searchable info from this activity's component.
        searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The search view exists only after onCreateOptionsMenu has run, hence the null check. The
        // hint is set again on each resume.
        if (searchView != null)
            searchView.setQueryHint("Search Rapport");
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}
