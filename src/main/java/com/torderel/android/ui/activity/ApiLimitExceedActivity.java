/*
 * Screen shown for two server error codes passed in the launching intent. For -32027 it shows a
 * message and, when the isCaptcha extra is set, a captcha image decoded from Base64 with an input
 * field; the button sends the typed answer through ApiRequests.validateCaptcha to the serverUrl
 * extra. For -32028 the button logs out through SessionManager. CaptchaCallback closes the screen
 * on success, and on an error with code -32007 it shows the fresh captcha that error carries. Back
 * does nothing.
 */
package com.torderel.android.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.util.SessionManager;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONObject;

public class ApiLimitExceedActivity extends AppCompatActivity implements View.OnClickListener {

    @BindView(R.id.llApiLimitCaptcha)
    LinearLayout llApiLimitCaptcha;
    @BindView(R.id.etLimitExceedCaptcha)
    EditText etLimitExceedCaptcha;
    @BindView(R.id.svCaptchaImage)
    LinearLayout svCaptchaImage;
    @BindView(R.id.imgCaptcha)
    ImageView imgCaptcha;
    @BindView(R.id.btn_confirm)
    Button btnConfirm;
    @BindView(R.id.txtMessage)
    TextView txtMessage;

    int errorCode;
    boolean captchaRequired;
    /**
     * Both start from the intent extras and are replaced by applyCaptcha, so the next
     * validateCaptcha call sends the id that came with the newest captcha.
     */
    String captchaId, captchaImage;

    private String serverUrl;

    // Back navigation is blocked on this screen
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_limit_action);
        ButterKnife.bind(this);

        Bundle extras = getIntent().getExtras();
        errorCode = extras.getInt("errorCode");
        captchaRequired = extras.getBoolean("isCaptcha");
        serverUrl = extras.getString("serverUrl");
        btnConfirm.setOnClickListener(this);


        // Any errorCode other than these two leaves the layout's default texts in place, and
        // onClick then does nothing for the button.
        if (errorCode == -32027) {
            btnConfirm.setText(getString(R.string.btn_confirm));
            txtMessage.setText(getString(R.string.ap_limit_exceeded_text));
            if (captchaRequired) {
                llApiLimitCaptcha.setVisibility(View.VISIBLE);
                captchaId = extras.getString("captchaId");
                captchaImage = extras.getString("captchaImage");
                imgCaptcha.setImageBitmap(UtilityFunctions.decodeBase64Bitmap(captchaImage));
            } else {
                llApiLimitCaptcha.setVisibility(View.GONE);
            }
        } else if (errorCode == -32028) {
            txtMessage.setText(getString(R.string.error_for_logout_text));
            btnConfirm.setText(getString(R.string.settings_logout));
            llApiLimitCaptcha.setVisibility(View.GONE);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                if (errorCode == -32028) {
                    SessionManager.logout(this);
                } else if(errorCode == -32027){
                    // The answer is trimmed before sending, so typed leading or trailing spaces
                    // are not part of it; an empty answer is still sent.
                    ApiRequests.validateCaptcha(captchaId, etLimitExceedCaptcha.getText().toString().trim(),
                            this, new CaptchaCallback(), serverUrl);
                }
                break;
            default:
                break;
        }
    }

    private class CaptchaCallback implements ResponseCallback {

        @Override
        public void onError(Object errorData) {
            // Casts without a check, so the callback relies on ApiRequests passing an ApiError
            // here and a JSONObject to onSuccess.
            ApiError error = (ApiError) errorData;
            applyCaptcha(error);
        }

        @Override
        public void onSuccess(Object successData) {
            JSONObject response = (JSONObject) successData;
            onSessionCleared(response);
        }

        public void onSessionCleared(JSONObject response) {
            // Marks server time as not synced on the application singleton, then finishes,
            // returning to the screen beneath.
            WBApplication.getInstance().setServerTimeSynced(false);
            finish();
        }

        /**
         * Shows the new captcha sent with the error
         */
        public void applyCaptcha(ApiError error) {

            // Only error -32007 changes the screen: the input is cleared and the new captcha id
            // and image are stored. Any other error code changes nothing.
            if (error.code == -32007) {
                etLimitExceedCaptcha.setText("");
                captchaId = error.captcha.captchaId;
                captchaImage = error.captcha.imageCode;
                // The new image is decoded only when non-empty; otherwise the previous bitmap
                // stays on screen.
                if (!TextUtils.isEmpty(captchaImage))
                    imgCaptcha.setImageBitmap(UtilityFunctions.decodeBase64Bitmap(captchaImage));
            }
        }
    }

}
