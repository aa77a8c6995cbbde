/*
 * Shows a static about screen: onCreateView inflates the layout, keeps a reference to one image
 * view and sets the host activity's title from a string resource, while the other lifecycle
 * overrides only call through to the superclass.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.equiis.collaborator.R;

public class AboutRapportFragment extends Fragment {

    private View rootView;

    private ImageView confidentialImage;

    public AboutRapportFragment() {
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, and a view that already had a parent could not be added again.
        rootView = inflater.inflate(R.layout.fragment_about_rapport, container, false);

        confidentialImage = (ImageView) rootView.findViewById(R.id.imgConfidentialRapport);

        // getActivity() is non-null here because onCreateView only runs while the fragment is
        // attached to an activity.
        getActivity().setTitle(getActivity().getResources().getString(R.string.about_rapport));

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
