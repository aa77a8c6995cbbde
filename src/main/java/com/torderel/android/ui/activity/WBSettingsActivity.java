/*
 * Hosts a settings screen chosen by the integer "option" intent extra; only option 1 is handled,
 * which builds a change-password fragment and requests a "password_change" captcha. When the
 * captcha arrives, CaptchaCallback stores it, passes its image to the fragment and puts the
 * fragment in the container. The fragment then calls onChangePassword, which sends both passwords
 * as SHA-256 hex along with the stored captcha id. PasswordChangeCallback closes the screen after
 * a success, or shows the error and swaps in any new captcha the server returns.
 */
package com.torderel.android.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.equiis.collaborator.R;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.CaptchaRequester;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBCaptcha;
import com.torderel.android.ui.fragment.ChangePasswordFragment;
import com.torderel.android.ui.view.LoadingDialog;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBProgressView;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONObject;

public class WBSettingsActivity extends ToolbarActivity implements ChangePasswordFragment.OnChangePasswordListener {
    int option;
    Toolbar settingsToolbar;
    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;
    private final String errorTag = "Error";
    /**
     * Latest captcha from the server. onChangePassword reads its id, so it must be set by
     * CaptchaCallback or by a failed change before the fragment submits.
     */
    private WBCaptcha captcha;
    private WBProgressView progressView;
    private LoadingDialog dialogView;
    private SnackbarHelper messageView;
    /**
     * Stays null for any option other than 1, so no fragment is shown.
     */
    Fragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        messageView = new SnackbarHelper(this);
        dialogView = new LoadingDialog(this);
        progressView = (WBProgressView) findViewById(R.id.forgot_pass_activity_progress_bar);
        // A missing extra reads as 0, which no case handles, so no captcha is requested.
        setOption(getIntent().getIntExtra("option", 0));
        switch (option){
            case 1:
                fragment = new ChangePasswordFragment();
                setTitle("Change Password");
                // The spinner stays on until CaptchaCallback reports success or error.
                progressView.setLoading(true, this);
                new CaptchaRequester(this, "password_change", new CaptchaCallback(), "whereis").sendSession();
                break;
        }
    }

    public void setOption(int option){
        this.option=option;
    }

    /**
     * adds the change password fragment to the container
     */
    private void refreshCaptcha() {
        // Uses replace rather than add, so a second call swaps the fragment instead of stacking
        // another copy. commitAllowingStateLoss lets the commit go through even when the captcha
        // reply arrives after state is saved.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    public Toolbar onSessionExpired() {
        return settingsToolbar;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onChangePassword(String oldPassword, String newPassword, String captchaAnswer) {
        progressView.setLoading(true, this);
        // Passwords are sent only as SHA-256 hex, and the answer is paired with the id of the
        // captcha last received.
        ApiRequests.changePassword(this, UtilityFunctions.sha256Hex(oldPassword), UtilityFunctions.sha256Hex(newPassword), captcha.captchaId, captchaAnswer, new PasswordChangeCallback());
    }


    private class PasswordChangeCallback implements ResponseCallback {

        @Override
        public void onError(Object data) {
            handleError((ApiError) data);
        }

        @Override
        public void onSuccess(Object data) {
            handleSuccess((JSONObject) data);
        }


        public void handleSuccess(JSONObject result) {
            progressView.setLoading(false, WBSettingsActivity.this);
            // optString returns an empty string for a missing key, so in that case no snackbar
            // appears.
            if (!TextUtils.isEmpty(result.optString("message")))
                messageView.showSuccess(result.optString("message"));
            // Leaves the success message on screen for two seconds before closing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }

        public void handleError(ApiError error) {
            progressView.setLoading(false, WBSettingsActivity.this);
            messageView.showErrorMessage(errorTag, error.message);
            // A failed change may carry a fresh captcha; it replaces the stored one so the next
            // attempt sends the new id, and the fragment redraws the image.
            if (error.captcha != null) {
                captcha = error.captcha;
                ((ChangePasswordFragment)fragment).captchaImageString = captcha.imageCode;
                ((ChangePasswordFragment)fragment).refreshCaptcha();
            }
        }
    }


    /**
     * callback that hands the fetched captcha to the change password fragment
     */
    private class CaptchaCallback implements ResponseCallback {

        @Override
        public void onError(Object data) {
            handleError((ApiError) data);
        }

        @Override
        public void onSuccess(Object data) {
            handleCaptcha((WBCaptcha) data);
        }


        public void handleCaptcha(WBCaptcha captcha) {
            progressView.setLoading(false, WBSettingsActivity.this);
            WBSettingsActivity.this.captcha = captcha;
            Bundle captchaData = new Bundle();
            captchaData.putString("captcha_image_string", WBSettingsActivity.this.captcha.imageCode);
            // With no fragment (any option other than 1) the captcha is stored but nothing is
            // shown.
            if(fragment!=null) {
                fragment.setArguments(captchaData);
                refreshCaptcha();
                // The replace is only scheduled, so after one second, once the commit has had time
                // to run, the image is also set directly on the fragment and redrawn.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((ChangePasswordFragment)fragment).captchaImageString = WBSettingsActivity.this.captcha.imageCode;
                        ((ChangePasswordFragment)fragment).refreshCaptcha();
                    }
                },1000);
            }
        }


        public void handleError(ApiError error) {
            progressView.setLoading(false, WBSettingsActivity.this);
            // The server's own error text is not shown here, only a fixed message.
            messageView.showErrorMessage(errorTag, "Error fetching captcha");
        }
    }


}
