/*
 * Lets a user type the email-verification PIN, plus a captcha answer when the server supplies a
 * captcha. It also offers a link to resend the PIN and, without back navigation, a logout link.
 * initialize runs from onCreateView: it sets up the text and links, then either re-shows a captcha
 * already held or requests one anonymously, and SendPinCallback fills and shows the result. The
 * start button submits the PIN, and VerifyPinCallback either opens VerifyEmailSuccessFragment
 * through the host's FragmentListener or shows the error and any fresh captcha. A pending task can
 * instead be returned unverified with postStatus 1.
 */
package com.torderel.android.ui.fragment;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.CaptchaRequester;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBCaptcha;
import com.torderel.android.ui.activity.ToolbarActivity;
import com.torderel.android.ui.activity.VerifyEmailActivity;
import com.torderel.android.ui.view.LoadingDialog;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBEditTextClearable;
import com.torderel.android.util.SessionManager;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPinViaEmailFragment extends Fragment {
    @BindView(R.id.tv_pin_text_email)
    TextView tvPinTextEmail;
    @BindView(R.id.etPin)
    WBEditTextClearable etPin;
    @BindView(R.id.btnStartTorderel)
    Button btnStartTorderel;
    @BindView(R.id.tv_resend)
    TextView tvResend;
    @BindView(R.id.etCaptcha)
    EditText etCaptcha;
    @BindView(R.id.imgCaptcha)
    ImageView imgCaptcha;
    @BindView(R.id.llCaptcha)
    LinearLayout llCaptcha;
    @BindView(R.id.btnProceedAnyway)
    Button btnProceedAnyway;
    @BindView(R.id.ll_proceed)
    LinearLayout llProceed;
    @BindView(R.id.dvdCaptcha)
    View dvdCaptcha;

    private LoadingDialog progressDialog;
    private SnackbarHelper alertDialog;
    /**
     * Set in onAttach from the host activity. It opens the resend-PIN and success fragments.
     */
    private UserProfileFragment.FragmentListener listener;
    private View rootView;
    /**
     * Outlives the views, so when onCreateView runs again with an image already loaded, initialize
     * re-shows this captcha instead of fetching a new one.
     */
    private WBCaptcha captcha;
    private boolean captchaShown;
    private String taskJson;
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_verify_email, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        initialize();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The host must implement UserProfileFragment.FragmentListener; if it does not, attaching
     * fails with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (UserProfileFragment.FragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private void initialize() {
        // getArguments() must not be null. A missing key gives the empty string, which means no
        // task.
        taskJson = getArguments().getString("addTaskJson", "");

        // Must run after taskJson is read, because it picks the text and the proceed row by
        // hasTaskJson().
        setupResendLink();

        // Both dialogs have to exist before the captcha request below shows progress, and before
        // either callback dismisses it.
        alertDialog = new SnackbarHelper(getActivity());
        progressDialog = new LoadingDialog(getActivity());

        if (captcha == null || captcha.imageCode == null) {
            // A fresh WBCaptcha is created first so that SendPinCallback has an object for
            // parseJson to fill.
            captcha = new WBCaptcha();
            progressDialog.showMessage("Please wait");
            new CaptchaRequester(getActivity(), "user_activation_email", new SendPinCallback(), null, "witty").sendAnonymous();
        } else {
            showCaptcha();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ToolbarActivity) getActivity()).setTitleAndSubtitle("Verify your email", null);
        ((ToolbarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(((VerifyEmailActivity)getActivity()).needToShowBack);
    }

    private void setupResendLink() {
        // The post-item text is used only when a task is pending. Both strings take the same two
        // format arguments: the user's email and verifyInDays.
        int textRes = R.string.pin_text_email;
        if (hasTaskJson()) {
            textRes = R.string.pin_text_email_post_item;
            llProceed.setVisibility(View.VISIBLE);
            UtilityFunctions.hideKeyboard(getActivity());
        } else {
            llProceed.setVisibility(View.GONE);
        }

        tvPinTextEmail.setText(getString(textRes, AppSettings.getCurrentUser().getEmail(), AppSettings.getCurrentUser().verifyInDays));

        // The layout text must contain "resend a PIN". For example, if the phrase starts at index
        // 20, the clickable span covers [20, 32), since the phrase is 12 characters long.
        int resendTextStart = tvResend.getText().toString().indexOf("resend a PIN");
        StyledTextBuilder stb = new StyledTextBuilder();
        stb.append(tvResend.getText());
        // Tapping the phrase opens ResendPinViaEmailFragment through the host listener.
        ClickableSpan spanResend = new NoUnderlineSpan() {
            @Override
            public void onClick(View widget) {
                listener.openFragment(new ResendPinViaEmailFragment(), ResendPinViaEmailFragment.class.getCanonicalName());
            }
        };

        stb.setSpan(spanResend, resendTextStart, resendTextStart + "resend a PIN".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stb.replaceAndHighlight("resend a PIN", "resend a PIN");

        // The logout link is appended only when needToShowBack is false. Otherwise the sentence
        // just ends with a full stop.
        if (!((VerifyEmailActivity)getActivity()).needToShowBack) {
            stb.append(" Or");
            // start is taken before " logout" is appended, so start + 1 skips the space. For
            // example, a length of 50 after " Or" gives start 50, end 57, and a span of [51, 57)
            // covering "logout".
            int start = stb.length();
            stb.append(" logout");
            int end = stb.length();
            ClickableSpan spanLogout = new NoUnderlineSpan() {
                @Override
                public void onClick(View widget) {
                    SessionManager.logout(WBApplication.getInstance());
                }
            };
            stb.setSpan(spanLogout, start + 1, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The full stop is appended after the exclusive span is set, so it stays outside the
            // link.
            stb.append(".");
            stb.replaceAndHighlight("logout", "logout");
        } else {
            stb.append(".");
        }

        // Without LinkMovementMethod, the ClickableSpans would not respond to taps.
        tvResend.setMovementMethod(LinkMovementMethod.getInstance());
        tvResend.setText(stb);
    }

    private void submitPin() {
        // The typed answer is stored first. An answer is demanded only when a captchaId exists, so
        // without a captcha only the PIN has to be non-empty.
        captcha.hint = etCaptcha.getText().toString();
        if (TextUtils.isEmpty(etPin.getText().toString())) {
            alertDialog.showErrorText("Please enter verification code");
        } else if (captcha.captchaId != null && TextUtils.isEmpty(captcha.hint)) {
            alertDialog.showErrorText("Please enter the displayed code");
        } else {
            progressDialog.showMessage("Verifying your email");
            // The reply goes to VerifyPinCallback, and both of its paths dismiss this progress
            // dialog.
            new ApiRequest<>(getActivity(), ApiRequests.verifyAccount(null, etPin.getText().toString(), null, captcha.captchaId, etCaptcha.getText().toString()), "witty", new VerifyPinCallback());
        }
    }

    /**
     * Reveals the captcha row and its divider and draws the image from the base64 imageCode. It
     * also clears any earlier answer, so a replaced captcha starts with an empty field.
     */
    private void showCaptcha() {
        llCaptcha.setVisibility(View.VISIBLE);
        dvdCaptcha.setVisibility(View.VISIBLE);
        captchaShown = true;
        imgCaptcha.setImageBitmap(UtilityFunctions.decodeBase64Bitmap(captcha.imageCode));
        imgCaptcha.setScaleType(ImageView.ScaleType.FIT_XY);
        imgCaptcha.setClickable(false);
        etCaptcha.setText("");
    }

    /**
     * Only the bound views are released. Fields such as captcha and taskJson remain for the next
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private boolean hasTaskJson() {
        return !TextUtils.isEmpty(taskJson);
    }

    @OnClick(R.id.btnStartTorderel)
    void verifyEmailClick() {
        UtilityFunctions.hideKeyboard(getActivity());
        submitPin();
    }

    @OnClick(R.id.btnProceedAnyway)
    void proceedAnyway() {
        UtilityFunctions.hideKeyboard(getActivity());
        Intent intent = new Intent();
        intent.putExtra("postStatus", 1);
        intent.putExtra("addTaskJson", taskJson);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Handles the verification reply. It expects a JSONObject on success and an ApiError on
     * failure, and casts each without checking.
     */
    private class VerifyPinCallback implements ResponseCallback {
        @Override
        public void onSuccess(Object result) {
            navigateToSuccess((JSONObject)result);
        }

        @Override
        public void onError(Object error) {
            showError((ApiError)error);
        }

        public void navigateToSuccess(JSONObject jObject) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // The user is marked as verified before it is passed to AppSettings.logout.
            AppSettings.getCurrentUser().verificationPending = false;
            AppSettings.logout(AppSettings.getCurrentUser());

            VerifyEmailSuccessFragment fragment = new VerifyEmailSuccessFragment();
            Bundle args = new Bundle();

            // The task is passed only when present. Either way the success fragment gets a
            // non-null Bundle, which its setupViews needs, and an absent key reads there as no
            // task.
            if (hasTaskJson()) {
                args.putString("addTaskJson", taskJson);
            }

            fragment.setArguments(args);

            listener.openFragment(fragment, VerifyEmailSuccessFragment.class.getCanonicalName());
        }

        public void showError(ApiError apiError) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A new captcha replaces the old one only when the error carries an image. The error
            // message is checked separately, so both a captcha and a message can appear.
            if (apiError.captcha != null && apiError.captcha.imageCode != null) {
                captcha = apiError.captcha;
                showCaptcha();
            }

            if (apiError.message != null) {
                alertDialog.showErrorText(apiError.message);
            }
        }
    }

    /**
     * Handles the anonymous captcha request made in initialize, and only dismisses the progress it
     * started.
     */
    private class SendPinCallback implements ResponseCallback {
        @Override
        public void onSuccess(Object result) {
            handleCaptchaResponse((JSONObject)result);
        }

        @Override
        public void onError(Object error) {
            showError((ApiError)error);
        }

        public void handleCaptchaResponse(JSONObject jResult) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // A reply without captcha_id leaves the captcha row hidden. If parseJson throws, the
            // error is only printed and showCaptcha is not reached.
            if (jResult.has("captcha_id")) {
                try {
                    captcha.parseJson(jResult);
                    showCaptcha();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public void showError(ApiError apiError) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            alertDialog.showErrorText(apiError.message);
        }
    }

    /**
     * Base span for the resend and logout links, each of which overrides the empty onClick.
     * updateDrawState does not call super, so only the underline setting is changed and no link
     * colour is applied.
     */
    static class NoUnderlineSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
}
