package com.torderel.android.permission;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.ServerTime;
import com.torderel.android.util.SessionManager;
import com.torderel.android.util.UtilityFunctions;

import java.text.DateFormat;
import java.util.Date;

/**
 * Base screen that holds back a signed-in user whose account may no longer be used: once the
 * stored login_allowed_till date (pref "CURRENT_WBUSER_LOGIN_ALLOW_DATE", saved by UserProfile2)
 * has passed by the server's time, the expiry notice covers the whole screen and takes every
 * touch, so nothing behind it can be reached. Its only way on is logging out.
 */
public class ExpiryNoticeActivity extends AppCompatActivity {

    private View noticeView;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showNoticeIfExpired();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again each time the screen comes back, as the server time moves on.
        showNoticeIfExpired();
    }

    private void showNoticeIfExpired() {
        if (!isLoginExpired() || (noticeView != null && noticeView.getParent() != null)) {
            return;
        }
        long allowedTill = UtilityFunctions.getLongPref(this, "CURRENT_WBUSER_LOGIN_ALLOW_DATE");
        noticeView = LayoutInflater.from(this).inflate(R.layout.activity_expiry_notice, null);
        ((TextView) noticeView.findViewById(R.id.tv_expiry_notice_message)).setText(
                getString(R.string.expiry_notice_message,
                        DateFormat.getDateInstance().format(new Date(allowedTill))));
        noticeView.findViewById(R.id.btn_expiry_notice_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.logout(ExpiryNoticeActivity.this);
                finish();
            }
        });
        // Laid over the screen's own views, which stay in place but out of reach: they take no
        // focus and are hidden from accessibility.
        ViewGroup content = findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof ViewGroup) {
                ((ViewGroup) child).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            child.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        addContentView(noticeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        UtilityFunctions.hideKeyboard(this);
        noticeView.requestFocus();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * A stored date of 0 means no limit. Only a signed-in user is held back.
     */
    private boolean isLoginExpired() {
        long allowedTill = UtilityFunctions.getLongPref(this, "CURRENT_WBUSER_LOGIN_ALLOW_DATE");
        return SessionManager.isSignedIn(this) && allowedTill != 0
                && ServerTime.getServerTimeMillis() > allowedTill;
    }
}
