/*
 * Drives a two-step email pin resend: a captcha is requested as soon as the view is built, then
 * Proceed sends the typed answer with the resend request. The captcha field is shared by both
 * steps and replaced by any captcha the server returns, whether from the first request or inside a
 * resend error. The loading dialog is shown before each request and dismissed by the callback that
 * answers it. The host activity must implement UserProfileFragment.FragmentListener, which opens
 * the next fragment after a successful resend.
 */
package com.torderel.android.ui.fragment;

import android.support.v4.app.Fragment;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.equiis.collaborator.R;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.CaptchaRequester;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBCaptcha;
import com.torderel.android.ui.view.LoadingDialog;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONObject;

/**
 * Requests a captcha when the view is created, then asks the server to resend the verification pin
 * by email with the typed answer. Success opens VerifyEmailPromptFragment.
 */
public class ResendPinViaEmailFragment extends Fragment {

    @BindView(R.id.btnCancel) Button btnCancel;
    @BindView(R.id.btnProceed) Button btnProceed;
    @BindView(R.id.imgCaptcha) ImageView imgCaptcha;
    @BindView(R.id.etCaptcha) EditText etCaptcha;
    @BindView(R.id.llCaptcha) LinearLayout llCaptcha;

    private View rootView;
    private Unbinder unbinder;

    /**
     * Set from the host activity in onAttach, which runs before onCreateView, so it is in place
     * before any request callback.
     */
    private UserProfileFragment.FragmentListener listener;
    private SnackbarHelper messageHelper;
    private LoadingDialog loadingDialog;

    private WBCaptcha captcha;

    private boolean captchaShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_resend_pin_verify_email, container, false); // Inflate the layout for this fragment
        unbinder = ButterKnife.bind(this, rootView);
        initViews();
        return rootView;
    }

    /**
     * A host without the listener interface fails here with a ClassCastException naming the
     * activity, instead of failing later when a resend succeeds.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (UserProfileFragment.FragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews() {
        messageHelper = new SnackbarHelper(getActivity());
        loadingDialog = new LoadingDialog(getActivity());
        // Starts with an empty WBCaptcha, so submitCaptcha has an object to fill even if Proceed
        // is tapped before the captcha response arrives.
        captcha = new WBCaptcha();
        requestResendCode();
    }

    private void requestResendCode() {
        loadingDialog.showMessage("Please wait");
        // The response, a WBCaptcha on success or an ApiError on failure, comes back to
        // CaptchaCallback.
        CaptchaRequester cap = new CaptchaRequester(getActivity(), "user_resend_code_email", new CaptchaCallback(), "whereis");
        cap.sendSession();
    }

    private void showCaptcha() {
        llCaptcha.setVisibility(View.VISIBLE);
        captchaShown = true;

        // The captcha image arrives as base64 text and is decoded into a bitmap. The input is
        // cleared so a new captcha never shows the answer typed for the previous one.
        imgCaptcha.setImageBitmap(UtilityFunctions.decodeBase64Bitmap(captcha.imageCode));
        imgCaptcha.setScaleType(ImageView.ScaleType.FIT_XY);
        imgCaptcha.setClickable(false);
        etCaptcha.setText("");
    }

    private void submitCaptcha() {
        captcha.hint = etCaptcha.getText().toString();
        // An empty answer is refused only when a captcha id exists; with no id, the resend is sent
        // with whatever was typed, including nothing.
        if(captcha.captchaId != null && TextUtils.isEmpty(captcha.hint)) {
            messageHelper.showErrorText("Please enter the displayed code");
        } else {
            loadingDialog.showMessage("Please wait");
            JSONObject requestObject = ApiRequests.resendCode("email", captcha.captchaId, captcha.hint);
            new ApiRequest<>(getActivity(), requestObject, "whereis", new ResendResultCallback());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings, which sets the bound view fields back to null.
        unbinder.unbind();
    }

    @OnClick(R.id.btnCancel)
    void cancel() {
        UtilityFunctions.hideKeyboard(getActivity());
        // Closes the whole host activity, not just this fragment.
        getActivity().finish();
    }

    @OnClick(R.id.btnProceed)
    void proceed() {
        UtilityFunctions.hideKeyboard(getActivity());
        submitCaptcha();
    }

    private class CaptchaCallback implements ResponseCallback {

        @Override
        public void onError(Object response) {
            handleError((ApiError) response);
        }

        @Override
        public void onSuccess(Object response) {
            handleCaptcha((WBCaptcha) response);
        }

        public void handleCaptcha(WBCaptcha captcha) {
            // Each callback dismisses the dialog opened before its request, checking isShowing
            // first.
            if(ResendPinViaEmailFragment.this.loadingDialog.isShowing()) {
                ResendPinViaEmailFragment.this.loadingDialog.dismiss();
            }
            // Replaces the fragment's captcha with the server's, so the next submit fills in this
            // captcha's id and answer.
            ResendPinViaEmailFragment.this.captcha = captcha;
            ResendPinViaEmailFragment.this.showCaptcha();
        }

        public void handleError(ApiError response) {
            if(ResendPinViaEmailFragment.this.loadingDialog.isShowing()) {
                ResendPinViaEmailFragment.this.loadingDialog.dismiss();
            }
            ResendPinViaEmailFragment.this.messageHelper.showErrorText(response.message);
        }
    }

    private class ResendResultCallback implements ResponseCallback {

        @Override
        public void onError(Object response) {
            handleResendError((ApiError) response);
        }

        @Override
        public void onSuccess(Object response) {
            handleResendSuccess((JSONObject) response);
        }

        public void handleResendSuccess(JSONObject response) {
            if(ResendPinViaEmailFragment.this.loadingDialog.isShowing()) {
                ResendPinViaEmailFragment.this.loadingDialog.dismiss();
            }
            ResendPinViaEmailFragment.this.messageHelper.showSuccess("Resend verification pin success.");
            // The success message is shown before the listener swaps in VerifyEmailPromptFragment,
            // tagged with its canonical class name.
            ResendPinViaEmailFragment.this.listener.openFragment(new VerifyEmailPromptFragment(), VerifyEmailPromptFragment.class.getCanonicalName());
        }

        public void handleResendError(ApiError response) {
            if(ResendPinViaEmailFragment.this.loadingDialog.isShowing()) {
                ResendPinViaEmailFragment.this.loadingDialog.dismiss();
            }
            // The server may answer with a new captcha that has to be solved first
            if(response.captcha != null && response.captcha.imageCode != null) {
                ResendPinViaEmailFragment.this.captcha = response.captcha;
                ResendPinViaEmailFragment.this.showCaptcha();
            }
            // The error text is shown in both cases, after any new captcha has been displayed.
            ResendPinViaEmailFragment.this.messageHelper.showErrorText(response.message);
        }
    }
}
