/*
 * Process-wide settings held in static fields, many backed by preferences read through
 * UtilityFunctions on the WBApplication instance, which exists only after its onCreate has run.
 * The client identifier, IP address, user agent and current user load lazily and stay cached. Each
 * server URL getter reads its preference on every call and falls back to key 9 of a ServerUrls
 * map. Offline mode, strict mode, the remind flag and the last remind time live only in memory and
 * reset when the process restarts.
 */
package com.torderel.android;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.torderel.android.model.UserProfile2;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;

public class AppSettings {
    private static final String logTag = AppSettings.class.getSimpleName();
    /**
     * Public and writable from anywhere; it starts true and nothing in this class changes it.
     */
    public static boolean networkConnected = true;

    /**
     * Null means not loaded yet or nothing stored; getIpAddress then reads the "ip" preference.
     */
    private static String ipAddress = null;

    private static UserProfile2 currentUser;
    private static String clientIdentifier;
    private static String userAgent;
    private static String cachedWebsocketUrl = null;
    private static String cachedWhereisWebsocketUrl = null;
    private static String cachedDomainUrl = null;
    private static String cachedLoginHostUrl = null;
    private static String cachedProfileUploadUrl = null;
    private static String cachedFileUploadUrl = null;
    private static String cachedServerUrl = null;
    private static boolean offlineMode = false;
    private static boolean strictMode = false;

    /**
     * Kept in memory only, unlike the update remind start time, which is stored as a long
     * preference under updateRemindKey.
     */
    private static long lastRemindTime = 0;

    public static String getClientIdentifier() {
        // An empty stored value is turned back into null, so a missing identifier is looked up in
        // preferences again on every call rather than cached.
        if (clientIdentifier == null) {
            clientIdentifier =
                    UtilityFunctions.getStringPref(
                            WBApplication.getInstance(),
                            "GLOBAL-USER-CLIENT-IDENTIFIER");
            if (TextUtils.isEmpty(clientIdentifier)) {
                clientIdentifier = null;
            }
        }
        return clientIdentifier;
    }

    public static void setClientIdentifier(String clientIdentifierVal) {
        // The cache is cleared instead of assigned, so the next getClientIdentifier rereads the
        // stored value; storing an empty string makes that getter return null.
        clientIdentifier = null;
        UtilityFunctions.setStringPref(
                WBApplication.getInstance(),
                "GLOBAL-USER-CLIENT-IDENTIFIER",
                clientIdentifierVal);
    }

    public static String getUserAgent() {
        if (userAgent == null) {
            // A throwaway WebView is built only to read its default user agent string, once per
            // process.
            userAgent = new WebView(WBApplication.getInstance()).getSettings().getUserAgentString();
        }
        return userAgent;
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static void setOfflineMode(boolean offlineMode) {
        AppSettings.offlineMode = offlineMode;
    }

    public static boolean isStrictMode() {
        return strictMode;
    }

    public static void setStrictMode(boolean strictMode) {
        AppSettings.strictMode = strictMode;
    }

    public static boolean isModuleEnabled(String name) {
        // "witty" follows the strict mode flag and "whereis" follows the offline mode flag; any
        // other name gives false, and a null name throws because equals is called on it.
        if (name.equals("witty")) {
            return isStrictMode();
        } else if (name.equals("whereis")) {
            return isOfflineMode();
        }

        return false;
    }


    public static UserProfile2 getCurrentUser() {
        // A new profile is cached and restored from storage; if restoring throws JSONException the
        // error is only logged and that profile is still cached and returned, so this never
        // returns null.
        if (currentUser == null) {
            currentUser = new UserProfile2();
            try {
                currentUser.restoreCurrentUser(WBApplication.getInstance());
            } catch (JSONException e) {
                Log.e(logTag, "Not able to get logged in user", e);
            }
        }
        return currentUser;
    }

    public static void logout(UserProfile2 p) {
        // Clearing the cache first means the next getCurrentUser builds a new profile and restores
        // whatever p has just saved.
        currentUser = null;
        p.saveCurrentUser(WBApplication.getInstance());
    }

    public static long getLastRemindTime() {
        return lastRemindTime;
    }

    public static void setLastRemindTime(long lastRemindTime) {
        AppSettings.lastRemindTime = lastRemindTime;
    }

    public static String getIpAddress() {
        if (ipAddress == null) {
            ipAddress =
                    UtilityFunctions.getStringPref(
                            WBApplication.getInstance(), "ip");
            if (TextUtils.isEmpty(ipAddress)) {
                ipAddress = null;
            }
        }
        return ipAddress;
    }

    public static void setIpAddress(String ipAddressObj) {
        // Both the cache and the preference are updated; an empty value is stored as is, and
        // getIpAddress later reads it back as null.
        ipAddress = ipAddressObj;
        UtilityFunctions.setStringPref(
                WBApplication.getInstance(), "ip", ipAddress);
    }

    /**
     * Memory only, so it resets to true on process restart.
     */
    private static boolean remindEnabled = true;

    public static boolean isRemindEnabled() {
        return remindEnabled;
    }

    public static void setRemindEnabled(boolean remindEnabled) {
        AppSettings.remindEnabled = remindEnabled;
    }

    private static String updateRemindKey = "Update_Remind_Starttime";

    public static long getUpdateRemindStartTime() {
        return UtilityFunctions.getLongPref(WBApplication.getInstance(), updateRemindKey);
    }

    public static void setUpdateRemindStartTime(long setupRemindStartTime) {
        UtilityFunctions.setLongPref(
                WBApplication.getInstance(), updateRemindKey, setupRemindStartTime);
    }

    public static String getWittyUrl() {
        String url = UtilityFunctions.getStringPref(WBApplication.getInstance(), "witty_url");
        // Nothing is cached here: each call reads the "witty_url" preference, and an empty value
        // or the four-letter text "null" falls back to key 9 of ServerUrls.appUrls. The getters
        // below follow the same rule with their own key and map.
        if (TextUtils.isEmpty(url)||url.equals("null")) {
            return ServerUrls.appUrls.get(9);
        }
        return url;
    }

    public static void setWittyUrl(String wittyUrl) {
        // No validation: storing null, an empty string or "null" makes getWittyUrl fall back to
        // its default on the next call.
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "witty_url", wittyUrl);
    }

    public static String getWebsocketUrl() {
        String url = UtilityFunctions.getStringPref(WBApplication.getInstance(), "websocket_url");
        if (TextUtils.isEmpty(url)||url.equals("null")) {
            // The default is whatever ServerUrls.websocketUrls holds under key 9.
            return  ServerUrls.websocketUrls.get(9);
        }
        return url;
    }

    public static void setWebsocketUrl(String value) {
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "websocket_url",value);
    }

    public static String getWhereisWebsocketUrl() {
        String url = UtilityFunctions.getStringPref(WBApplication.getInstance(), "whereis_web_socket_url");
        
        if (TextUtils.isEmpty(url)||url.equals("null")) {
            return ServerUrls.whereisWebsocketUrls.get(9);
        }
        
        return url;
    }

    public static void setWhereisWebsocketUrl(String value) {
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "whereis_web_socket_url",
                value);
    }

    public static String getDomainUrl() {
        String url = UtilityFunctions.getStringPref(WBApplication.getInstance(), "domain_url");
        if (TextUtils.isEmpty(url)||url.equals("null")) {
            return ServerUrls.emailDomains.get(9);
        }
        return url;
    }

    public static void setDomainUrl(String value) {
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "domain_url",
                 value);
    }

    public static String getLoginHostUrl() {
        String url = UtilityFunctions.getStringPref(WBApplication.getInstance(), "login_host_url");
        if (TextUtils.isEmpty(url)||url.equals("null")) {
            return ServerUrls.loginUrls.get(9);
        }
        return url;
    }

    public static void setLoginHostUrl(String value) {
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "login_host_url",
                 value);
    }

    public static String getProfileUploadUrl() {
        String url = UtilityFunctions.getStringPref(WBApplication.getInstance(), "profile_upload_url");
        if (TextUtils.isEmpty(url)||url.equals("null")) {
            return ServerUrls.profileUploadUrls.get(9);
        }
        return url;
    }

    public static void setProfileUploadUrl(String value) {
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "profile_upload_url",
                 value);
    }

    public static String getFileUploadUrl() {
        String url = UtilityFunctions.getStringPref(WBApplication.getInstance(), "file_upload_url");
        if (TextUtils.isEmpty(url)||url.equals("null")) {
            return ServerUrls.fileUploadUrls.get(9);
        }
        return url;
    }

    public static void setFileUploadUrl(String value) {
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "file_upload_url",
                 value);
    }

    public static String getServerUrl() {
        String url = UtilityFunctions.getStringPref(WBApplication.getInstance(), "server_url");
        if (TextUtils.isEmpty(url)||url.equals("null")) {
            // The fallback comes from ServerUrls.serverHosts, whose entries are bare host names or
            // full URLs depending on the key; key 9 holds a full http URL with a trailing slash.
            return ServerUrls.serverHosts.get(9);
        }
        return url;
    }

    public static void setServerUrl(String value) {
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "server_url",
                value);
    }
}
