/*
 * Shows a static team about screen. onCreateView sets the header through
 * TeamProfileActivity.setTitleAndSubtitle with a null subtitle, so this fragment can only be
 * hosted by TeamProfileActivity or a subclass; any other host throws ClassCastException when the
 * view is created.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.equiis.collaborator.R;
import com.torderel.android.ui.activity.TeamProfileActivity;

public class AboutTeamFragment extends Fragment {
    private View rootView;

    public AboutTeamFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_about_team, container, false);
        ((TeamProfileActivity) getActivity()).setTitleAndSubtitle(getString(R.string.about_team_header), null);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
