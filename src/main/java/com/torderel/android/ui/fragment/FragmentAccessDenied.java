/*
 * Shows a full-screen error with an image, two messages and a back button, configured through
 * optional arguments. The views are bound in onCreateView and filled right afterwards by
 * bindArguments. The back button returns through the activity's back handling. While the fragment
 * is attached to a ToolbarActivity, the home-up control is hidden.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.equiis.collaborator.R;
import com.torderel.android.ui.activity.ToolbarActivity;

public class FragmentAccessDenied extends Fragment implements View.OnClickListener {

    private View rootView;
    /**
     * Used when there are no arguments or the "error_image" key is absent.
     */
    private int errorImage = R.drawable.undergoing_maintenance_screen;
    private String errorMessage1;
    private String errorMessage2;

    @BindView(R.id.img_error)
    ImageView imgError;
    @BindView(R.id.tv_error_message_1)
    TextView tvErrorMessage1;
    @BindView(R.id.tv_error_message_2)
    TextView tvErrorMessage2;
    @BindView(R.id.btn_back)
    Button btnBack;

    private boolean  needBold=true;
    private Unbinder unbinder;

    public FragmentAccessDenied() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Home-up is hidden only for a ToolbarActivity. onDetach() shows it again under the same check.
        if(activity instanceof ToolbarActivity)
            ((ToolbarActivity)getActivity()).hideHomeUp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_access_denied, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        bindArguments();
        return rootView;
    }

    /**
     * Must run after ButterKnife.bind, since it writes to the bound views. With no arguments, both
     * messages stay null, the image keeps the maintenance default, and the first message keeps its
     * layout typeface.
     */
    private void bindArguments() {
        if (getArguments() != null) {
            errorImage = getArguments().getInt("error_image", R.drawable.undergoing_maintenance_screen);
            // Both message keys fall back to the same string resource when absent.
            errorMessage1 = getArguments().getString("error_message_1", getString(R.string.access_denied_message_team));
            errorMessage2 = getArguments().getString("error_message_2", getString(R.string.access_denied_message_team));
            needBold=getArguments().getBoolean("need_bold",true);
        }
        tvErrorMessage1.setText(errorMessage1);
        // Only a false "need_bold" changes the typeface; otherwise the first message keeps
        // whatever style its layout sets.
        if(!needBold){
            tvErrorMessage1.setTypeface(null,Typeface.NORMAL);
        }
        tvErrorMessage2.setText(errorMessage2);
        imgError.setImageDrawable(getResources().getDrawable(errorImage));

        btnBack.setOnClickListener(this);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound fields, so bindArguments must not run again until onCreateView binds
        // anew.
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(getActivity() instanceof ToolbarActivity)
        ((ToolbarActivity)getActivity()).showHomeUp();
    }

    @Override
    public void onClick(View v) {
        // The check compares by identity, so only the bound back button triggers the activity's
        // back handling.
        if(v ==btnBack){
           getActivity().onBackPressed();
        }
    }
}
