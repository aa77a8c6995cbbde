/*
 * Shows the screen after an email address is verified and decides where the user goes next.
 * onCreateView inflates and binds the layout, then setupViews reads the addTaskJson argument. With
 * no task, setupViews shows only an OK button; with a task, it shows a proceed/cancel row. A
 * pending task can be handed back to the calling activity with postStatus 2. The host activity is
 * cast to both ToolbarActivity and VerifyEmailActivity, so it must be both.
 */
package com.torderel.android.ui.fragment;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.activity.VerifyEmailActivity;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.util.UtilityFunctions;

public class VerifyEmailSuccessFragment extends Fragment implements View.OnClickListener {
    @BindView(R.id.tv_verified)
    TextView tvVerified;
    @BindView(R.id.btn_ok)
    Button btnOk;
    @BindView(R.id.btn_proceed)
    Button btnProceed;
    @BindView(R.id.btn_cancel)
    Button btnCancel;
    @BindView(R.id.ll_proceed)
    LinearLayout llProceed;

    private View rootView;
    private String taskJson;
    private Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.email_verify_success, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        setupViews();
        return rootView;
    }

    private void setupViews() {
        // getArguments() must not be null, so the fragment needs an arguments Bundle even when
        // there is no task. A missing key yields the empty string, which hasTaskJson treats as no
        // task.
        taskJson = getArguments().getString("addTaskJson", "");

        btnOk.setOnClickListener(this);
        btnProceed.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        // The message is formatted with the current user's email, so getCurrentUser() must return
        // a user here.
        tvVerified.setText(getString(R.string.email_verified_message, AppSettings.getCurrentUser().getEmail()));
        // Exactly one of btnOk and the llProceed row is visible, and which one depends on whether
        // a task is pending.
        if (hasTaskJson()) {
            btnOk.setVisibility(View.GONE);
            llProceed.setVisibility(View.VISIBLE);
        } else {
            btnOk.setVisibility(View.VISIBLE);
            llProceed.setVisibility(View.GONE);
        }

        UtilityFunctions.hideKeyboard(getActivity());
    }

    private boolean hasTaskJson() {
        // A null and a zero-length string both count as no task.
        return !TextUtils.isEmpty(taskJson);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The up arrow is set on every resume and is shown only when the activity's needToShowBack
     * flag is true.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(((VerifyEmailActivity)getActivity()).needToShowBack);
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
        switch (v.getId()) {
            // Cancel leaves through the activity's normal back handling.
            case R.id.btn_cancel:
                getActivity().onBackPressed();
                break;
            case R.id.btn_ok:
                // Follows the same needToShowBack flag as the toolbar in onResume(). With it, OK only
                // goes back; without it, WBTabAnimationActivity opens and finish() keeps back from
                // returning here.
                if (((VerifyEmailActivity)getActivity()).needToShowBack) {
                    getActivity().onBackPressed();
                } else {
                    startActivity(new Intent(getActivity(), WBTabAnimationActivity.class));
                    getActivity().finish();
                }
                break;
            case R.id.btn_proceed:
                // Without a task, proceed does nothing. With one, it returns RESULT_OK with
                // postStatus 2 and the task JSON unchanged, then finishes.
                // VerifyPinViaEmailFragment's proceed-anyway path sends postStatus 1 instead.
                if (hasTaskJson()) {
                    UtilityFunctions.hideKeyboard(getActivity());
                    Intent intent = new Intent();
                    intent.putExtra("postStatus", 2);
                    intent.putExtra("addTaskJson", taskJson);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbind throws if it is called twice, so it must pair with the single bind in onCreateView.
        unbinder.unbind();
    }
}
