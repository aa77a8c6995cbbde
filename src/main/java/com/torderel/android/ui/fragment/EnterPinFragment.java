/*
 * Shows a PIN entry screen: it inflates its layout, binds five views with ButterKnife and releases
 * the bindings when the view is destroyed. No input handling is wired up in this class.
 */
package com.torderel.android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.WBEditTextClearable;

public class EnterPinFragment extends Fragment {

    private View rootView;
    private Unbinder unbinder;

    @BindView(R.id.tv_pin_text)
    TextView tvPinText;
    @BindView(R.id.tv_pin)
    TextView tvPin;
    @BindView(R.id.etPin)
    WBEditTextClearable etPin;
    @BindView(R.id.tv_error)
    TextView tvError;
    @BindView(R.id.btnStartTorderel)
    Button btnStartTorderel;

    public EnterPinFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_enter_pin, container, false);
        // This runs before ButterKnife.bind, so the @BindView fields are still null inside
        // setupViews.
        setupViews();
        unbinder = ButterKnife.bind(this,rootView);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setupViews() {

    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Releases the fields set at bind time; unbind throws if called twice, so each
        // onCreateView must be paired with exactly one onDestroyView.
        unbinder.unbind();
    }


}
