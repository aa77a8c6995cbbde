package com.torderel.android.util;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torderel.android.AppSettings;
import com.torderel.android.gcm.RegistrationIntentService;
import com.torderel.android.model.ApiError;
import com.torderel.android.ui.activity.WBStartupActivity;

/**
 * The stored login session: the "SESSION_ID" and "IS_FIRST_RUN" preferences that
 * UserProfile2.saveToPreferences writes, and the profile under "CURRENT_WBUSER".
 */
public class SessionManager {

    /**
     * A session counts only when IS_FIRST_RUN is set and SESSION_ID is non-empty.
     */
    public static boolean isSignedIn(Context context) {
        return UtilityFunctions.getBooleanPref(context, "IS_FIRST_RUN")
                && !TextUtils.isEmpty(UtilityFunctions.getStringPref(context, "SESSION_ID"));
    }

    /**
     * Signed in, and the user's profile has been stored under "CURRENT_WBUSER".
     */
    public static boolean isSignedInAndSynced(Context context) {
        return isSignedIn(context)
                && !TextUtils.isEmpty(UtilityFunctions.getStringPref(context, "CURRENT_WBUSER"));
    }

    /**
     * Clears the stored session and profile and opens the login screen as a new task.
     */
    public static void logout(Context context) {
        clearSession(context);
        openLogin(context, false);
    }

    /**
     * As logout, after the server rejected the session: the login screen asks to log in again.
     */
    public static void logout(Context context, ApiError error) {
        clearSession(context);
        openLogin(context, true);
    }

    /**
     * Fetches a push token unless one was already sent; RegistrationIntentService stores it as "gt".
     */
    public static void registerGcmToken(Context context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false)) {
            context.startService(new Intent(context, RegistrationIntentService.class));
        }
    }

    private static void clearSession(Context context) {
        // Drops the cached user first: AppSettings.logout writes it back, and the lines below
        // then clear what it wrote.
        AppSettings.logout(AppSettings.getCurrentUser());
        UtilityFunctions.setStringPref(context, "SESSION_ID", "");
        UtilityFunctions.setStringPref(context, "CURRENT_WBUSER", "");
        UtilityFunctions.setLongPref(context, "CURRENT_WBUSER_LOGIN_ALLOW_DATE", 0);
    }

    private static void openLogin(Context context, boolean authError) {
        Intent intent = new Intent(context, WBStartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (authError) {
            intent.putExtra("auth_error", true);
        }
        context.startActivity(intent);
    }
}
