package com.torderel.android.ui.fragment;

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

/**
 * Confirmation screen that VerifyPinViaEmailFragment shows once the PIN is accepted. A non-empty
 * addTaskJson argument swaps the single OK button for the proceed/cancel pair.
 */
public class VerifyEmailSuccessFragment extends android.support.v4.app.l implements View.OnClickListener {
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
    public void a_(Bundle savedInstanceState) {
        super.a_(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.email_verify_success, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        setupViews();
        return rootView;
    }

    private void setupViews() {
        // A missing key gives an empty string, which hasTaskJson treats the same as having no
        // task.
        taskJson = i().getString("addTaskJson", "");

        btnOk.setOnClickListener(this);
        btnProceed.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        tvVerified.setText(a(R.string.email_verified_message, AppSettings.getCurrentUser().getEmail()));
        // Exactly one of btnOk and llProceed is visible, chosen by whether a task is pending.
        if (hasTaskJson()) {
            btnOk.setVisibility(View.GONE);
            llProceed.setVisibility(View.VISIBLE);
        } else {
            btnOk.setVisibility(View.VISIBLE);
            llProceed.setVisibility(View.GONE);
        }

        UtilityFunctions.hideKeyboard(m());
    }

    private boolean hasTaskJson() {
        return !TextUtils.isEmpty(taskJson);
    }

    @Override
    public void e() {
        super.e();
    }

    @Override
    public void v() {
        super.v();
        ((ToolbarActivity) m()).f().a(((VerifyEmailActivity)m()).needToShowBack);
    }

    @Override
    public void w() {
        super.w();
    }

    @Override
    public void f() {
        super.f();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                m().onBackPressed();
                break;
            case R.id.btn_ok:
                // Follows the same needToShowBack flag as the toolbar in v(). With it, OK only
                // goes back; without it, WBTabAnimationActivity opens and finish() keeps back from
                // returning here.
                if (((VerifyEmailActivity)m()).needToShowBack) {
                    m().onBackPressed();
                } else {
                    a(new Intent(m(), WBTabAnimationActivity.class));
                    m().finish();
                }
                break;
            case R.id.btn_proceed:
                // llProceed is already hidden when there is no task, and this check also ignores
                // the click in that case.
                if (hasTaskJson()) {
                    UtilityFunctions.hideKeyboard(m());
                    Intent intent = new Intent();
                    // postStatus 2 marks the verified path; proceedAnyway in
                    // VerifyPinViaEmailFragment sends 1 without verification.
                    intent.putExtra("postStatus", 2);
                    intent.putExtra("addTaskJson", taskJson);
                    m().setResult(Activity.RESULT_OK, intent);
                    m().finish();
                }
                break;
        }
    }

    @Override
    public void g() {
        super.g();
        // unbind throws if it is called twice, so it must pair with the single bind in a(...).
        unbinder.unbind();
    }
}
