package com.torderel.android.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.search.SearchFilters.FilterCategory;

import java.util.ArrayList;

/**
 * The "All" tab of the search screen: one row for each result tab that the current query applies
 * to. A tap on a row asks the SeeAllListener (the search activity) to open that tab.
 */
public class SearchResultAllFragment extends Fragment implements SearchPagerAdapter.ResultListener {

    /**
     * Opens the tab of a result type: 0 professionals, 1 activities, 2 teams, 3 files (the tab
     * after "All" at the same offset).
     */
    public interface SeeAllListener {
        void onSeeAll(int type);
    }

    /** Result types in tab order, with the categories whose filters search each of them. */
    private static final FilterCategory[] TYPES = {
            FilterCategory.professional, FilterCategory.action, FilterCategory.team, FilterCategory.file
    };
    private static final String[] TITLES = {"Professionals", "Activities", "Teams", "Files"};

    private LinearLayout rows;
    private SeeAllListener listener;
    private ArrayList<FilterCategory> pendingCategories;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SeeAllListener) {
            listener = (SeeAllListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        if (pendingCategories != null) {
            showRows(pendingCategories);
        }
        return rows;
    }

    @Override
    public void onResults(ArrayList<FilterCategory> categories) {
        pendingCategories = new ArrayList<>(categories);
        if (rows != null) {
            showRows(pendingCategories);
        }
    }

    /**
     * A type gets a row when the query has filters of its category, or free words (others),
     * which every tab searches.
     */
    private void showRows(ArrayList<FilterCategory> categories) {
        rows.removeAllViews();
        int padding = getResources().getDimensionPixelSize(R.dimen.dip_8);
        for (int i = 0; i < TYPES.length; i++) {
            if (!categories.contains(TYPES[i]) && !categories.contains(FilterCategory.others)) {
                continue;
            }
            final int type = i;
            TextView row = new TextView(rows.getContext());
            row.setText(TITLES[i]);
            row.setPadding(padding * 2, padding * 2, padding * 2, padding * 2);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSeeAll(type);
                    }
                }
            });
            rows.addView(row);
        }
    }
}
