/*
 * Displays a forgot-password screen with one next button. onCreateView inflates the layout, titles
 * the activity and registers the fragment as the button's click listener. onClick handles that
 * button by calling the activity's onBackPressed, so the screen leaves exactly as if Back had been
 * pressed.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.equiis.collaborator.R;
import com.torderel.android.util.UtilityFunctions;

public class ForgotPasswordFragment extends Fragment implements
        View.OnClickListener {

    private View rootView;
    private Button nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_forgot3,
                container, false);
        // The title is a literal string, not a resource, so it does not follow the device
        // language.
        getActivity().setTitle("Forgot password");
        nextButton = (Button) rootView
                .findViewById(R.id.wb_forgot_next_new_1);
        nextButton.setOnClickListener(this);

        UtilityFunctions.isAtLeastLollipop();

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
    public void onClick(View v) {
        // Dispatches on view id; clicks from any other view fall to the default branch and do
        // nothing.
        switch (v.getId()) {

            case R.id.wb_forgot_next_new_1:
                // FragmentActivity.onBackPressed pops the back stack when it has an entry and
                // otherwise finishes the activity.
                getActivity().onBackPressed();
                break;

            default:
                break;
        }

    }


}
