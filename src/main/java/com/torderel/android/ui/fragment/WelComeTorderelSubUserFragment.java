/*
 * Shows a welcome message to a sub-user, built from the first name and company passed in the
 * arguments. onCreateView inflates the layout and reads the arguments, then ButterKnife binds
 * tvWelcomeText before the text is set. The toolbar's up button is hidden on attach and shown
 * again on destroy, which requires the host to be a ToolbarActivity.
 */
package com.torderel.android.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.equiis.collaborator.R;
import com.torderel.android.ui.activity.ToolbarActivity;

public class WelComeTorderelSubUserFragment extends Fragment {

    @BindView(R.id.tv_welcome_text)
    TextView tvWelcomeText;
    private View rootView;
    private Unbinder unbinder;
    private String company;
    private String firstName;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.welcome_torderel_sub_user, container, false);
        firstName = getArguments().getString("first_name");
        company = getArguments().getString("company");
        setupViews();
        // Binding has to come before tvWelcomeText is used on the next line, because the field
        // stays null until ButterKnife assigns it.
        unbinder = ButterKnife.bind(this, rootView);

        // The company name fills two of the format arguments, after the first name.
        tvWelcomeText.setText(getString(R.string.welcome_torderel_sub_user, firstName,company,company));
        return rootView;
    }

    private void setupViews() {

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ToolbarActivity toolbarActivity = (ToolbarActivity)getActivity();
        toolbarActivity.hideHomeUp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ToolbarActivity toolbarActivity = (ToolbarActivity)getActivity();
        toolbarActivity.showHomeUp();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding in onDestroyView clears the view reference, so the fragment does not keep a
        // view that has been destroyed.
        unbinder.unbind();
    }


}
