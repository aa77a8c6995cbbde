/*
 * Builds the JSON-RPC 2.0 request objects the app sends to its server, one static builder per
 * remote method. Every request starts from createRequest, which sets the method name, an id from
 * the shared requestCounter and the jsonrpc version. The builder then fills params, usually led by
 * the current user's session id from AppSettings, though some use a client identifier or a user id
 * plus magic word. Some builders only return the object; others also pass it at once to a new
 * ApiRequest with a context, a target string and a callback. Most catch failures, print them and
 * return the envelope, possibly without params.
 */
package com.torderel.android.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torderel.android.AppSettings;
import com.torderel.android.detail.MessageDetail;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Contact;
import com.torderel.android.model.NotificationSettings;
import com.torderel.android.model.TaskFilter;
import com.torderel.android.model.TeamRequest;
import com.torderel.android.model.WBCaptcha;
import com.torderel.android.util.DateUtils;
import com.torderel.android.util.UtilityFunctions;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequests {

    /**
     * Simple class name used as the log tag when buildParamsRequest or buildSessionRequest hits a
     * JSONException, and when cancelTeamRequest meets a list type it does not handle.
     */
    private static String TAG = ApiRequests.class.getSimpleName();

    /**
     * Checks whether the request calls one of the methods that are handled without the usual session checks
     */
    public static boolean isPublicMethod(JSONObject request) {
        // Starts false, so a null request, or one with no method (optString then yields an empty
        // string), counts as not public. Only the exact, case-sensitive names captcha_validate and
        // team_type_list return true; both are method names this class writes itself, in
        // validateCaptcha and getTeamTypeList.
        boolean result = false;
        if( request != null ) {
            String method = request.optString("method");
            if( "captcha_validate".equals(method) || "team_type_list".equals(method)  ) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Inclusive bounds for viewId. nextInt(maxViewId - minViewId + 1) is nextInt(32766), which
     * returns 0 to 32765, and adding minViewId shifts that to 1 to 32766, so viewId is never zero.
     */
    private static int minViewId = 1;
    private static int maxViewId = 32766;
    /**
     * Static initialisers run in textual order, so random exists before the viewId initialiser
     * below uses it. viewId is drawn once when the class loads and then stays fixed, so every
     * request from this process that carries view_id sends the same number.
     */
    private static Random random = new Random();
    // Random id of this client view, sent along with requests that change data
    private static int viewId = random.nextInt(maxViewId - minViewId + 1) + minViewId;
    /**
     * Shared id source for createRequest. It is pre-incremented there, so the first request built
     * gets id 1, the next 2, and so on. Because it is public, other code can read or reset it, and
     * that changes the ids later requests receive.
     */
    public static int requestCounter;

    /**
     * Common envelope for every request: method name, id and jsonrpc version. The keys are
     * constant strings and the values are non-null, so the catch mostly satisfies the checked
     * exception. If it did fire, the object would come back holding only the keys already set.
     * params is left for the caller to add.
     */
    private static JSONObject createRequest(String method){
        JSONObject json = new JSONObject();
        try {
            json.put("method", method);
            json.put("id", ++requestCounter);
            json.put("jsonrpc", "2.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the server time
     */
    public static JSONObject getServerTime() {
        // Carries only the session id. Like most builders here it reads
        // AppSettings.getCurrentUser() while building, so the request holds the session that was
        // current then, not at send time.
        JSONObject json = createRequest("server_get_time");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the updates for the elevation and the live view since the given timestamp
     */
    public static JSONObject getServerUpdates(long timestamp, int requestType, String[] detailMessageUids,
            String[] summaryMessageUids) {
        // One server_get_updates call asks for two feeds at once. elevation and live_view each get
        // the same timestamp, sent as a decimal string rather than a number: 1500 becomes "1500".
        // live_view also carries this process's viewId.
        JSONObject json = createRequest("server_get_updates");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            JSONObject elevation = new JSONObject();
            elevation.put("timestamp", "" + timestamp);
            params.put("elevation", elevation);
            JSONObject liveView = new JSONObject();
            liveView.put("timestamp", "" + timestamp);
            liveView.put("view_id", viewId);
            // Zero means no request type, so the key is left out instead of being sent as 0.
            if (requestType != 0) {
                liveView.put("request_type", requestType);
            }
            // Each uid array is sent only when it has at least one entry; null and empty arrays
            // both leave the key out. Arrays.asList wraps the array as a list so the JSONArray
            // constructor can take its elements in order.
            if (detailMessageUids != null && detailMessageUids.length > 0) {
                liveView.put("detail_message_uids", new JSONArray(Arrays.asList(detailMessageUids)));
            }
            if (summaryMessageUids != null && summaryMessageUids.length > 0) {
                liveView.put("summary_message_uids", new JSONArray(Arrays.asList(summaryMessageUids)));
            }
            params.put("live_view", liveView);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the elevation updates since the given timestamp for the given filter
     */
    public static JSONObject getElevationUpdates(long timestamp, TaskFilter filter) {
        // Same method name as getServerUpdates but with only the elevation block. Its
        // refine_factor holds whatever filter.getFilters() returns, and no live_view block or
        // view_id is sent.
        JSONObject json = createRequest("server_get_updates");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            JSONObject elevation = new JSONObject();
            elevation.put("timestamp", "" + timestamp);
            // filter must not be null: the NullPointerException from getFilters() is not a
            // JSONException, so it escapes this method.
            elevation.put("refine_factor", filter.getFilters());
            params.put("elevation", elevation);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to logout a user
     */
    public static JSONObject logoutUser() {
        JSONObject json = createRequest("user_logout");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);

            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to login a user
     */
    public static JSONObject loginUser(String email, String password, String clientIdentifier, boolean logUid, WBCaptcha captchaInput,  String deviceToken) {
        // Built before any session exists, so no session_id is sent. language is always en_us and
        // device_type always android, whatever the device locale.
        JSONObject json = createRequest("user_login");

        try {
            JSONObject params = new JSONObject();
            params.put("email", email);
            params.put("password", password);
            params.put("language", "en_us");
            params.put("identifier", clientIdentifier);
            params.put("device_token", deviceToken);
            params.put("device_type", "android");

            params.put("device_token", deviceToken);
            params.put("device_type", "android");
            // When logUid is true, captchaInput must be non-null. A NullPointerException is not a
            // JSONException, so it leaves this method. The captcha's captchaId and hint fields go
            // out as captcha_id and captcha_code.
            if (logUid) {
                params.put("captcha_id", captchaInput.captchaId);
                params.put("captcha_code", captchaInput.hint);
            }
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to check whether a user with the given email exists
     */
    public static JSONObject checkUserExists(String email, String clientIdentifier, boolean isCaptchaRequired, WBCaptcha captcha) {
        // Sessionless like loginUser and fixed to en_us; the device is named by the given
        // clientIdentifier.
        JSONObject json = createRequest("user_is_exist");
        try {
            JSONObject params = new JSONObject();
            params.put("email", email);
            params.put("language", "en_us");
            params.put("identifier", clientIdentifier);
            // captcha must be non-null whenever isCaptchaRequired is true. Only JSONException is
            // caught, so a null captcha throws out of the method.
            if (isCaptchaRequired) {
                params.put("captcha_id", captcha.captchaId);
                params.put("captcha_code", captcha.hint);
            }
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to register a new user account
     */
    public static JSONObject registerUser(Context context, String firstName, String lastName, String password, String email,
            String language, String captchaCode, String captchaId, String companyAlias, String companySignature,
            boolean isExistingCompany, boolean logUid) {
        // Sessionless. Unlike loginUser it reads the client identifier from AppSettings instead of
        // taking a parameter. It adds the server URL under wittyserver, the device's default time
        // zone ID, and an is_agree that is always 1.
        JSONObject json = createRequest("user_register");

        // This block catches Exception, not only JSONException. Any runtime failure inside it is
        // therefore printed, and the request comes back without a params key instead of throwing.
        try {
            JSONObject params = new JSONObject();
            params.put("first_name", firstName);
            params.put("last_name", lastName);
            params.put("password", password);
            params.put("email", email);
            params.put("wittyserver", AppSettings.getServerUrl());
            params.put("language", language);
            params.put("captcha_id", captchaId);
            params.put("captcha_code", captchaCode);
            params.put("is_agree", 1);
            params.put("timezone", TimeZone.getDefault().getID());
            params.put("identifier", AppSettings.getClientIdentifier());

            // The four utm values are read from stored string preferences through
            // UtilityFunctions.getStringPref only when logUid is true. Otherwise none of the utm
            // keys appear.
            if (logUid) {
                params.put("utm_source", UtilityFunctions.getStringPref(context, "utm_source"));
                params.put("utm_medium", UtilityFunctions.getStringPref(context, "utm_medium"));
                params.put("utm_campaign", UtilityFunctions.getStringPref(context, "utm_campaign"));
                params.put("utm_content", UtilityFunctions.getStringPref(context, "utm_content"));
            }

            // A null or empty alias sends no company data at all. Otherwise the alias goes under
            // company_alias when isExistingCompany is true, or new_company_owner_alias when it is
            // false. companySignature is sent alongside it in both cases.
            if (!TextUtils.isEmpty(companyAlias)) {
                if (isExistingCompany) {
                    params.put("company_alias", companyAlias);
                } else {
                    params.put("new_company_owner_alias", companyAlias);
                }
                params.put("company_signature", companySignature);
            }
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request for the captcha image
     */
    public static JSONObject generateCaptcha(String language, String clientIdentifer, String formNameLogin, String callerTag) {
        // identifier is added only when clientIdentifer is non-null. language and form_name are
        // always put, but org.json's put drops the key when the value is null, so a null there
        // also leaves its key out.
        JSONObject json = createRequest("captcha_generate");

        try {
            JSONObject params = new JSONObject();
            if (clientIdentifer != null)
                params.put("identifier", clientIdentifer);
            params.put("language", language);
            params.put("form_name", formNameLogin);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject validateCaptcha(String captchaId, String captchaCode, Context context, ResponseCallback<JSONObject, ApiError> responseCallback, String input) {
        // One of the two methods isPublicMethod accepts. The request goes to a new ApiRequest with
        // context, the caller's input string as the target, and responseCallback, and the same
        // object is returned. The ApiRequest instance is not kept, so whatever it does has to
        // start in its constructor.
        JSONObject json = createRequest("captcha_validate");

        try {
            JSONObject params = new JSONObject();
            params.put("captcha_id", captchaId);
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("captcha_code", captchaCode);


            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>(context, json, input, responseCallback);
        return json;

    }


    /**
     * API request for the captcha image of a form, for the current session
     */
    public static JSONObject generateCaptchaForForm(String language, String type) {
        // Session-bound counterpart of generateCaptcha: session_id takes the place of identifier,
        // and type is sent as form_name.
        JSONObject json = createRequest("captcha_generate");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("language", language);
            params.put("form_name", type);


            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the captcha that was previously generated
     */
    public static JSONObject getCaptchaStoredData( String language, String clientIdentifer, String formName, String callerTag) {
        // Sessionless. Unlike generateCaptcha, identifier is put unconditionally here, so a null
        // clientIdentifer simply leaves that key out.
        JSONObject json = createRequest("captcha_get_stored_data");
        try {
            JSONObject params = new JSONObject();
            params.put("language", language);
            params.put("form_name", formName);
            params.put("identifier", clientIdentifer);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the captcha that was previously generated for the current session
     */
    public static JSONObject getCaptchaStoredDataForSession(String language, String formName) {
        // Same captcha_get_stored_data call, keyed by session_id instead of a client identifier.
        JSONObject json = createRequest("captcha_get_stored_data");
        try {
            JSONObject params = new JSONObject();
            params.put("language", language);
            params.put("form_name", formName);
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API to request the client identifier from the server
     */
    public static JSONObject getUserIdentifier() {
        // Reads nothing from AppSettings, so it can be built before any identifier or session is
        // known. Only the fixed language en_us is sent.
        JSONObject json = createRequest("user_get_identifier");

        try {
            JSONObject params = new JSONObject();
            params.put("language", "en_us");
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to verify account via emailcode and/or mobile code
     */
    public static JSONObject verifyAccount(String emailId, String emailCode, String mobileCode, String captchaId,
            String captchaCode) {
        // Every field except session_id is optional and is added only when non-empty. A caller can
        // send an email code, a mobile code or both, with or without a captcha.
        JSONObject json = createRequest("user_verify_account");
        try {
            JSONObject params = new JSONObject();
            if( !TextUtils.isEmpty(emailId)) {
                params.put("email", emailId);
            }
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            if( !TextUtils.isEmpty(emailCode)) {
                params.put("email_code", emailCode);
            }
            if( !TextUtils.isEmpty(mobileCode)) {
                // mobile_code is sent as an int, so leading zeros are lost: "0042" becomes 42.
                // Text that does not parse, such as "12a", throws NumberFormatException. The catch
                // below takes any Exception, so the request then comes back without params.
                params.put("mobile_code", Integer.parseInt(mobileCode));
            }
            if( !TextUtils.isEmpty(captchaId) ) {
                params.put("captcha_id", captchaId);
            }
            if( !TextUtils.isEmpty(captchaCode)){
                params.put("captcha_code", captchaCode);
            }
            json.put("params", params);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to resend any code to user.
     */
    public static JSONObject resendCode( String type, String captchaId, String captchaCode) {
        // All four values are put unconditionally; a null captchaId or captchaCode just leaves
        // that key out.
        JSONObject json = createRequest("user_resend_code");
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("captcha_id", captchaId);
            params.put("captcha_code", captchaCode);
            json.put("params", params);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to set user review
     */
    public static JSONObject setUserReview( String userId, String reviewOn, String reviewType, String reviewFor) {
        // reviewFor is sent under the key champagne_reason, and only when non-empty. The other
        // three values are always put.
        JSONObject json = createRequest("user_set_review");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("user_id", userId);
            params.put("review_on", reviewOn);
            params.put("review_type", reviewType);
            if( !TextUtils.isEmpty(reviewFor) ) {
                params.put("champagne_reason", reviewFor);
            }
            json.put("params", params);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to set a company review
     */
    public static JSONObject setCompanyReview(String companyId, String magicWord) {
        // Identifies the caller by user_id plus a magic word instead of session_id. A null or
        // empty magicWord falls back to the current user's magicWord2, so callers pass null to use
        // their own.
        JSONObject json = createRequest("company_set_review");
        try {
            JSONObject params = new JSONObject();
            if (!TextUtils.isEmpty(magicWord)) {
                params.put("magic_word", magicWord);
            } else {
                params.put("magic_word", AppSettings.getCurrentUser().magicWord2);
            }
            params.put("user_id", AppSettings.getCurrentUser().getUserId());
            params.put("company_id", companyId);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to send the profile image for users, update it and save to server
     */
    public static JSONObject updateProfileImage( String url,
            String coordinateLeft, String coordinateRight, Context context,
            ResponseCallback<JSONObject, ApiError> callback) {
        // url is sent as file_entry_uid, and the two coordinates as left_coordinate and
        // right_coordinate, all as the strings given.
        JSONObject json = createRequest("user_profile_image_update");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("file_entry_uid", url);
            params.put("left_coordinate", coordinateLeft);
            params.put("right_coordinate", coordinateRight);
            json.put("params", params);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // Sent at once through a new ApiRequest with "witty" as the target string; some other
        // builders pass "whereis" instead. The returned object is the same one already handed to
        // ApiRequest.
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API request to send the profile image for teams, update it and save to server
     */
    public static JSONObject updateTeamProfileImage( String url,
            String coordinateLeft, String coordinateRight, String teamUId, String teamOwnerId, String magicword,
            Context context,
            ResponseCallback<JSONObject, ApiError> callback) {
        // Team images are keyed by team_uid and the team owner's id, with the given magic word and
        // the current user's id. No session_id is sent.
        JSONObject json = createRequest("team_profile_image_update");
        try {
            JSONObject params = new JSONObject();
            params.put("magic_word", magicword);
            params.put("team_uid", teamUId);
            params.put("team_owner_id", teamOwnerId);
            params.put("user_id", AppSettings.getCurrentUser().getUserId());
            params.put("file_entry_uid", url);
            params.put("left_coordinate", coordinateLeft);
            params.put("right_coordinate", coordinateRight);
            json.put("params", params);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API request to get the native witty of an agent
     */
    public static JSONObject getAgentNativeWitty(String  email, String password, Context context,
            ResponseCallback<JSONObject, ApiError> callback) {
        // Sessionless and sent at once to the "whereis" target, with the email and password
        // exactly as given.
        JSONObject json = createRequest("agent_get_native_witty");
        try {
            JSONObject params = new JSONObject();
            params.put("email", email);
            params.put("password", password);
            json.put("params", params);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "whereis", callback);
        return json;
    }

    /**
     * API request to reset the password for the user
     */
    public static JSONObject resetPassword( WBCaptcha captchaResult, String login, String secret, String password, String email) {
        // Sends the stored client identifier and the captcha's id and hint, with secret under
        // email_code. captchaResult must be non-null, because only JSONException is caught here.
        JSONObject json = createRequest("password_reset");
        try {
            JSONObject params = new JSONObject();
            params.put("identifier", AppSettings.getClientIdentifier());
            params.put("captcha_id", captchaResult.captchaId);
            params.put("captcha_code", captchaResult.hint);
            params.put("password", password);
            params.put("email_code", secret);
            params.put("email", email);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject sendPasswordSecret (WBCaptcha captchaResult, String emailAddress, String forgotLogin) {
        // Same identifier-and-captcha shape as resetPassword, but with only the email. This one
        // catches every Exception, so a null captchaResult gives back a request with no params
        // instead of throwing.
        JSONObject json = createRequest("password_send_secret");
        try {
            JSONObject params = new JSONObject();
            params.put("identifier", AppSettings.getClientIdentifier());
            params.put("captcha_id", captchaResult.captchaId);
            params.put("captcha_code", captchaResult.hint);
            params.put("email", emailAddress);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to sync users online statuses
     */
    public static JSONObject checkUsersOnline(String userIds) {
        // userIds is sent as a single string, not a JSON array; its format is up to the caller.
        JSONObject json = createRequest("user_check_online");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("user_ids", userIds);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the current summary counts of the user
     */
    public static JSONObject getUserSummaryCounts(Context context, boolean isResetNotification, ResponseCallback<JSONObject, ApiError> callback ) {
        // isResetNotification is sent as 1 or 0, as most boolean flags in this class are. The
        // request is sent at once to the "witty" target and also returned.
        JSONObject json = createRequest("user_summary_counts");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("is_reset_notification", isResetNotification ? 1 : 0);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API request to remove a guest user from a task
     */
    public static void removeGuest (Context context, String conversationHash, String contactUId, ResponseCallback<JSONObject, ApiError> callback) {
        // conversationHash is sent as message_uid and contactUId as guest_user_id. The request is
        // only passed to ApiRequest; nothing is returned to the caller.
        JSONObject json = createRequest("task_remove_guest");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", conversationHash);
            params.put("guest_user_id", contactUId);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "witty", callback);
    }

    /**
     * API request to process an invite code for registration
     */
    public static JSONObject processUri(Context context, String inviteCode, ResponseCallback<JSONObject, ApiError> callback){
        // Sessionless. The invite code is sent with process fixed to register, to the "whereis"
        // target.
        JSONObject json = createRequest("uri_process");
        try {
            JSONObject params = new JSONObject();
            params.put("process", "register");
            params.put("code", inviteCode);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "whereis", callback);
        return json;
    }

    /**
     * API request to get the conversational feed for the selected task on the UI
     *
     * @param messageUid Input params for generating the JSON request for the API call
     */
    public static JSONObject getMessageDetails( String messageUid, String userLevel, int nComments, boolean isTrash) {
        // Always asks for exactly one subtask, plus nComments comments. is_trash is added, as 1,
        // only when isTrash is true; otherwise the key is absent rather than 0.
        JSONObject json = createRequest("message_get_details");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUid);
            params.put("request_type", userLevel);
            params.put("n_comments", nComments);
            params.put("n_subtasks", 1);

            if (isTrash) {
                params.put("is_trash", 1);
            }
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the details of the selected task with the given number of subtasks
     */
    public static JSONObject getMessageDetails( String messageUid, String userLevel, int nSubtasks) {
        // Overload without a comment count or trash flag, where the caller picks the subtask
        // count.
        JSONObject json = createRequest("message_get_details");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUid);
            params.put("request_type", userLevel);
            params.put("n_subtasks", nSubtasks);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the review details of the selected task
     */
    public static JSONObject getMessageReviewDetails( String messageUid, String userLevel, int nComments, String indexFrom) {
        // userLevel is sent as review_type and nComments as n_records; paging starts from
        // indexFrom.
        JSONObject json = createRequest("message_review_details");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUid);
            params.put("review_type", userLevel);
            params.put("n_records", nComments);
            params.put("index_from", indexFrom);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject getMessageChatDetails(Context context, String messageUid, ResponseCallback<JSONObject, ApiError> callback) {
        // messageUid must hold the text of a JSON object, because it is parsed into reader_list.
        // Text such as "abc" throws JSONException, which is caught, so params is never put. The
        // ApiRequest below is still created with the bare envelope. The comment count is fixed at
        // 5.
        JSONObject json = createRequest("message_get_chat_details");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("reader_list", new JSONObject(messageUid));
            params.put("n_comments", 5);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API request to set whether the rapport with a user is confidential
     */
    public static JSONObject setRapportType(Context context, String userId, boolean isConfidential,
            ResponseCallback<JSONObject, ApiError> callback) {
        // isConfidential is sent as 1 or 0, and the request goes at once to the "whereis" target.
        JSONObject json = createRequest("rapport_set_type");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("user_id", userId);
            params.put("is_confidential", isConfidential ? 1 : 0);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "whereis", callback);
        return json;
    }

    /**
     * API request to update the bio of the user
     */
    public static JSONObject updateUserBio (String body) {
        JSONObject json = createRequest("user_update_bio");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("bio", body);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get more of a message
     */
    public static JSONObject getMessageViewMore(String messageUid) {
        // Logs the method name at error level on every call, whether or not building params
        // succeeded.
        JSONObject json = createRequest("message_view_more");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUid);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("Request", json.optString("method"));
        return json;
    }

    /**
     * API request to set or reset a review on the selected task
     */
    public static JSONObject setMessageReview( String messageUid, String actionType, boolean isNotReviewed) {
        // review_flag is the inverse of isNotReviewed: true sends 0 and false sends 1. view_id
        // tags the change with this process's viewId.
        JSONObject json = createRequest("message_set_review");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUid);
            params.put("review_type", actionType);
            params.put("review_flag", isNotReviewed ? 0 : 1);
            params.put("view_id", viewId);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * API request to appreciate a team
     */
    public static JSONObject appreciateTeam( String teamUid, String teamOwnerId, String magicword) {
        // appreciate_flag is always 1, so this builder can only set the flag, never clear it. Like
        // other team calls it carries a magic word and the current user's id instead of
        // session_id.
        JSONObject json = createRequest("team_appreciate");
        try {
            JSONObject params = new JSONObject();
            params.put("magic_word", magicword);
            params.put("user_id", AppSettings.getCurrentUser().getUserId());
            params.put("team_uid", teamUid);
            params.put("team_owner_id", teamOwnerId);
            params.put("appreciate_flag", 1);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to fetch the profile information of a user by alias
     */
    public static JSONObject getUserProfile (String alias) {
        JSONObject json = createRequest("user_get_profile");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("alias", alias);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject getReaderAutocomplete(String input, int callerTag) {
        // callerTag is passed on as isSendTeam, with isAllData false, so the request carries
        // is_all_data 0 and never a sync date.
        return getReaderAutocomplete(input, callerTag, false, null);
    }

    /**
     * API request to get the members for the autocomplete
     */
    public static JSONObject getReaderAutocomplete(String input, int isSendTeam, boolean isAllData, String lastSyncDate) {
        JSONObject json = createRequest("autocomplete_get_members");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("option_text", input);
            params.put("is_send_team", isSendTeam);
            // A sync date is sent only in full-data mode and only if it is not blank after
            // trimming. "  " counts as blank and is omitted, but a date with surrounding spaces is
            // sent untrimmed.
            if (isAllData) {
                params.put("is_all_data", 1);
                if (lastSyncDate != null && !TextUtils.isEmpty(lastSyncDate.trim())) {
                    params.put("last_sync_date", lastSyncDate);
                }
            } else {
                params.put("is_all_data", 0);
            }
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the hashTags for the autocomplete
     *
     * @param refineFactor Input for generating hashTag request
     */
    public static JSONObject getAutocompleteHashTags( String refineFactor, int callerTag, boolean isRemove) {
        // callerTag is sent as the record count n_records, and refineFactor as the search text
        // option_text. is_remove is a JSON boolean true here, not the 1 other flags use, and is
        // absent when isRemove is false.
        JSONObject json = createRequest("autocomplete_get_hash_tags");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("n_records", callerTag);
            params.put("option_text", refineFactor);
            if (isRemove) {
                params.put("is_remove", true);
            }
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the doer suggestions for a team, excluding the given users
     */
    public static JSONObject getDoerSuggestionList(Context context, String teamUid, ResponseCallback<JSONObject, ApiError> callback,
            List<Contact> excludedUsers) {
        // The record count is fixed at 1. excludedUsers must be non-null: its size() is read
        // first, and only JSONException is caught.
        JSONObject json = createRequest("doer_suggestion_list");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("team_uid", teamUid);
            params.put("n_records", 1);
            int size = excludedUsers.size();
            String excludedUserIds = "";
            // Joins the ids by string concatenation, a comma after each. For users with ids 7 and
            // 9 the loop yields "7,9,", and the substring below cuts it to "7,9".
            for (int index = 0; index < size; index++) {
                excludedUserIds = excludedUserIds + excludedUsers.get(index).getUserId() + ",";
            }
            // An empty list leaves an empty string, so users_to_exclude is left out instead of
            // being sent empty.
            if (!TextUtils.isEmpty(excludedUserIds)) {
                // drop the trailing comma
                params.put("users_to_exclude", excludedUserIds.substring(0, excludedUserIds.length() - 1));
            }
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API request for the search data, used for the quality search
     */
    public static JSONObject getSearchObjectData( String refineFactor, int nRecords, JSONObject quality, String messageUid, String indexFrom) {
        // Arguments map to keys by position, not by name: refineFactor becomes search_object_type,
        // quality becomes refine_factor, messageUid becomes message_uid_from, and indexFrom
        // becomes due_date_from.
        JSONObject json = createRequest("search_object_data");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("search_object_type", refineFactor);
            params.put("n_records", nRecords);
            params.put("refine_factor", quality);
            // putOpt skips a null indexFrom, so passing null leaves due_date_from out entirely.
            params.putOpt("due_date_from", indexFrom);
            params.put("message_uid_from", messageUid);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject getSearchObjectDataFiltered(String searchObjectType, int nRecords, JSONObject refineFactor,
            String messageUid, String dueDateFrom, boolean isSearch) {
        // Reuses getSearchObjectData, then edits its params in place. If that builder failed
        // before adding params, getJSONObject throws JSONException. That is caught, and the
        // request comes back without the search flags.
        JSONObject json = getSearchObjectData(searchObjectType, nRecords, refineFactor, messageUid, dueDateFrom);
        // When isSearch is false the request is returned exactly as getSearchObjectData built it.
        if(isSearch) {
            try {
                json.getJSONObject("params").put("is_search", 1);
                json.getJSONObject("params").put("search_type", "detail");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * API request to add a chat message as a task
     */
    public static JSONObject createTaskAddRequest( String messageBody, JSONObject readerList,
            JSONObject fileEntryList, String parentMessageUid) {
        // Each call gets a fresh message uid from generateUniqueKey, which also keys task_list.
        // Type ch falls outside addTask's e, t and st branches, so subject, importance, alias and
        // the null lists are never written. Only the reader list, body, type and any file list go
        // into the task.
        return addTask(UtilityFunctions.generateUniqueKey(), null, messageBody, readerList, null,
                null, false, fileEntryList, null, -1, "ch", null,
                null, false, false, parentMessageUid);
    }

    public static JSONObject addTask( String messageUId, String subject, String messageBody,
            JSONObject readerList, JSONObject inviteList, String summaryMessage,
            boolean isSupplyDueDate, JSONObject fileEntryList, JSONObject hashTagList,
            int importance, String messageType, String taskAlias, JSONObject dueDate,
            boolean isSaveAnyway, boolean isLogTaskEvent, String messageUidStTask) {

        // Wraps one task in task_list under its own uid, giving task_list: {uid: {message_uid:
        // uid, ...}}. messageType must be non-null, because equals is called on it. Every
        // Exception is caught, so a null type returns the request without params.
        JSONObject json = createRequest("task_add");
        try {
            JSONObject params = new JSONObject();
            JSONObject taskList = new JSONObject();
            JSONObject task = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            // Only type st carries view_id.
            if (messageType.equals("st")) {
                params.put("view_id", viewId);
            }
            params.put("task_list", taskList);
            taskList.put(messageUId, task);
            task.put("message_uid", messageUId);

            // A log-task event names its parent through messageUidStTask and sends no reader list;
            // any other task sends readerList. The two keys are never both present.
            if (isLogTaskEvent) {
                task.put("parent_message_uid", messageUidStTask);
            } else {
                task.put("reader_list", readerList);
            }
            task.put("message_type", messageType);
            task.put("message_body", messageBody);

            if (fileEntryList != null) {
                task.put("file_entry_list", fileEntryList);
            }
            // Types e, t and st share these four fields. importance is sent even when negative,
            // and a null subject or alias leaves that key out.
            if (messageType.equals("e") || messageType.equals("t") || messageType.equals("st")) {
                task.put("task_alias", taskAlias);
                task.put("is_save_anyway", isSaveAnyway ? 1 : 0);
                task.put("subject", subject);
                task.put("importance", importance);
            }
            // Invitees are sent only when inviteList is non-null. For type e the list goes under
            // invitee_list, with the due date formatted by DateUtils.formatTimeRanges into
            // schedule_date_time. For t and st the same list goes under doer_list with no
            // schedule, and a non-null hashTagList becomes quality_list.
            if (messageType.equals("e")) {
                if (inviteList!= null) {
                    task.put("invitee_list", inviteList);
                    task.put("is_supply_due_date", isSupplyDueDate  ? 1 : 0);
                    task.put("natural_language", summaryMessage);
                    String dueDates = DateUtils.formatTimeRanges(dueDate);
                    task.put("schedule_date_time", dueDates);
                }
            } else if (messageType.equals("t") || messageType.equals("st")) {
                if (inviteList != null) {
                    task.put("doer_list", inviteList);
                    task.put("is_supply_due_date", isSupplyDueDate ? 1 : 0);
                    task.put("natural_language", summaryMessage);
                }

                if (hashTagList != null) {
                    task.put("quality_list", hashTagList);
                }
            }
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to add doers to the selected task
     */
    public static JSONObject saveDoerDate(  String messageUid, JSONObject readerList,
            boolean isSupplyDueDate, String messageType, JSONObject dueDate, boolean isSaveAnyway) {
        // The operation is always doer_add. is_supply_due_date is sent only when there is a doer
        // list, while is_save_anyway is always sent. A null readerList leaves doer_list out.
        JSONObject json = createRequest("doer_date_save");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("operation_type", "doer_add");
            params.put("message_uid", messageUid);

            if (readerList != null) {
                params.put("is_supply_due_date", isSupplyDueDate ? 1 : 0);
            }
            params.put("is_save_anyway", isSaveAnyway ? 1 : 0);
            params.put("doer_list", readerList);

            // messageType must be non-null. For type e with a doer list, a missing due date is
            // sent as an empty schedule_date_time string rather than left out. Other types never
            // send a schedule here.
            if (messageType.equals("e")) {
                if (readerList != null) {
                    if (dueDate != null) {
                        params.put("schedule_date_time", DateUtils.formatTimeRanges(dueDate));
                    } else {
                        params.put("schedule_date_time", "");
                    }
                }
            }
            params.put("view_id", viewId);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to add readers to a task or subtask
     */
    public static JSONObject addTaskReaders( String input, String stFilter, JSONObject mInvitees, Context context, ResponseCallback<JSONObject, ApiError> callback) {
        // input is sent as task_uid, and subtask_uid is added only when stFilter is non-null.
        // mInvitees goes under readers as given, and the request is sent at once to "witty".
        JSONObject json = createRequest("task_add_readers");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("task_uid", input);
            if (stFilter != null) {
                params.put("subtask_uid", stFilter);
            }
            params.put("readers", mInvitees);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API to send a add message request
     */
    public static JSONObject addMessage( String messageText, String messageUIdPs,
            String messageUId, JSONObject fileEntryList) {
        // messageUIdPs is the parent uid and messageUId the new message's own uid, both supplied
        // by the caller. view_id is always attached, and the method name is logged.
        JSONObject json = createRequest("message_add");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_body", messageText);
            params.put("parent_message_uid", messageUIdPs);
            params.put("message_uid", messageUId);

            if (fileEntryList != null) {
                params.put("file_entry_list", fileEntryList);
            }
            params.put("view_id", viewId);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("Request", json.optString("method"));
        return json;
    }

    /**
     * API request to change the doer status
     */
    public static JSONObject changeDoerStatus( String messageUId, String status, long doerDateUid, String userEmail) {

        // The doer is identified in one of three ways, checked in order. A positive doerDateUid is
        // sent as a decimal string; otherwise a non-empty userEmail goes under doer_user_id;
        // otherwise neither is sent. For example, doerDateUid 0 with userEmail "" sends only
        // message_uid and status.
        JSONObject json = createRequest("doer_status_change");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUId);
            params.put("status", status);
            if (doerDateUid > 0) {
                params.put("doer_date_uid", Long.toString(doerDateUid));
            } else if (!TextUtils.isEmpty(userEmail)) {
                params.put("doer_user_id", userEmail);
            }
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static JSONObject deleteDoerDate(String messageUid, String qualityFactor) {
        // qualityFactor holds the doer date uids to delete, sent as one string under
        // doer_date_uids. get_probable_status is always requested.
        JSONObject json = createRequest("doer_date_delete");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUid);
            params.put("doer_date_uids", qualityFactor);
            params.put("get_probable_status", 1);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to delete the doerdates of the given users for the selected task
     */
    public static JSONObject deleteDoerDateForUsers( String messageUid, String newDoerList) {
        // Same doer_date_delete method as deleteDoerDate, but it selects by user ids and adds
        // view_id.
        JSONObject json = createRequest("doer_date_delete");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUid);
            params.put("user_ids", newDoerList);
            params.put("view_id", viewId);
            params.put("get_probable_status",  1);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;

    }


    /**
     * API request to get the doer list for the selected task
     */
    public static JSONObject getDoerList( String lastDoerDateUid, String detail, String fromIndex, String messageUId, int numberOfRecords) {
        // detail is sent as user_id_from. fromIndex and lastDoerDateUid both write
        // doer_date_uid_from, and the later put replaces the earlier one. With fromIndex "10" and
        // lastDoerDateUid "25", the request carries the number 25, not the string "10".
        JSONObject json = createRequest("doer_list");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            if (!TextUtils.isEmpty(detail)) {
                params.putOpt("user_id_from", detail);
            }
            if (!TextUtils.isEmpty(fromIndex)) {
                params.put("doer_date_uid_from", fromIndex);
            }
            if (!TextUtils.isEmpty(lastDoerDateUid)) {
                // Long.parseLong throws NumberFormatException for non-numeric text, and this
                // method catches only JSONException, so that error propagates to the caller.
                params.put("doer_date_uid_from", Long.parseLong(lastDoerDateUid));
            }
            params.put("message_uid", messageUId);
            params.put("n_records", numberOfRecords);
        
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the doer date list
     */
    public static JSONObject getDoerDateList(String messageUid, String qualityFactor, int nDateRecords, int nDoerRecords, String doerDateUid, String doerUserId,
            String doerUserEmail, String lastDueDateId) {
        // qualityFactor selects the detail type and must be non-null, since equals is called on
        // it. For "doer", doers are paged with n_doer_records and last_doer_id, taken from
        // doerDateUid. Any other value pages one doer's dates by doer_user_id, with optional email
        // and last due date id; putOpt drops nulls.
        JSONObject json = createRequest("doer_date_list");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUid);
            params.put("detail_type", qualityFactor);
            params.put("n_date_records", nDateRecords);
            if (qualityFactor.equals("doer")) {
                params.put("n_doer_records", nDoerRecords);
                params.putOpt("last_doer_id", doerDateUid);
            } else {
                params.put("doer_user_id", doerUserId);
                params.putOpt("doer_user_email", doerUserEmail);
                params.putOpt("last_due_date_id",  lastDueDateId);
            }

            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to perform the quality search for the hashTag auto complete feature
     */
    public static JSONObject searchQuality( String jsonTextView, String refineFactor, String messageUIdCoordinate, int showID2, String showID3, int showID4) {
        // Arguments map to keys as follows: jsonTextView is from_index, refineFactor is
        // refine_factor, messageUIdCoordinate the message uid, showID2 a task count, showID3 a
        // team uid, and showID4 a team quality count.
        JSONObject json = createRequest("quality_search");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            if( !TextUtils.isEmpty(jsonTextView)){
                params.put("from_index", jsonTextView);
            }
            params.put("refine_factor", refineFactor);
            // Without a message uid, team qualities are requested only when both a team uid and a
            // positive count are given, and tasks only for a positive showID2. So showID3 "t1",
            // showID4 3 and showID2 0 send n_team_quality 3 and team_uid but no n_task. With a
            // message uid, showID2 is sent as n_task_quality even if zero.
            if( TextUtils.isEmpty(messageUIdCoordinate) ) {
                if( !TextUtils.isEmpty(showID3) && showID4 > 0) {
                    params.put("n_team_quality", showID4);
                    params.put("team_uid", showID3);
                }
                if( showID2 > 0 ) {
                    params.put("n_task", showID2);
                }
            } else {
                params.put("message_uid", messageUIdCoordinate);
                params.put("n_task_quality", showID2);

            }
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to do a quality search for all or a portion of quality checklist used by the user
     */
    public static JSONObject searchQualityChecklist( String refineFactor, int nChecklistRecords, int nQualityRecords, int fromIndex, int checklistId) {
        // Same quality_search method as searchQuality, with checklist keys. Zero means not given
        // for both fromIndex and checklistId, and each count is sent only when positive.
        JSONObject json = createRequest("quality_search");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("refine_factor", refineFactor);

            if (fromIndex != 0)
                params.put("from_index", fromIndex);

            // With checklistId 0, both record counts may be sent. With a non-zero id,
            // n_checklist_records is never sent and checklist_id is added.
            if( checklistId == 0) {
                if( nQualityRecords > 0 ) {
                    params.put("n_quality_records", nQualityRecords);
                }

                if( nChecklistRecords > 0 ) {
                    params.put("n_checklist_records", nChecklistRecords);
                }

            } else {
                if( nQualityRecords > 0 ) {
                    params.put("n_quality_records", nQualityRecords);
                }

                params.put("checklist_id", checklistId);
            }
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to download the app package for the given version
     */
    public static void downloadApp(Context context, String version, ResponseCallback<JSONObject, ApiError> callback) {
        // Sessionless and sent at once to "whereis". replace removes every occurrence of "-debug"
        // from the version, so a name ending in -debug goes out without that suffix. is_developer
        // is fixed at 1. A null version throws inside the try; that is caught, and the ApiRequest
        // is still created without params.
        JSONObject json = createRequest("download_app");

        try {
            JSONObject params = new JSONObject();
            params.put("package_code", "Android");
            params.put("package_version", version.replace("-debug", ""));
            params.put("is_developer", 1);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "whereis", callback);
    }

    /**
     * API request to save the doer dates with the given operation
     */
    public static JSONObject saveDoerDateOperation(String messageUId, String operation, boolean isSupplyDueDate,
            boolean isSaveAnyway, JSONObject doerList, JSONObject scheduleDateTime, String naturalLanguage) {

        // Unlike saveDoerDate, the caller picks the operation, and both flags and the doer list
        // are always written.
        JSONObject json = createRequest("doer_date_save");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUId);
            params.put("operation_type", operation);
            params.put("is_supply_due_date", isSupplyDueDate ? 1 : 0);
            params.put("is_save_anyway", isSaveAnyway ? 1 : 0);
            params.put("doer_list", doerList);

            // scheduleDateTime must be non-null, since length() is called on it. A non-empty
            // object is formatted with DateUtils.formatTimeRanges and takes precedence. Only an
            // empty one lets naturalLanguage be sent as raw schedule_date_time text, and if both
            // are empty the key is absent.
            if (scheduleDateTime.length() > 0) {
                params.put("schedule_date_time", DateUtils.formatTimeRanges(scheduleDateTime));
            } else if (!TextUtils.isEmpty(naturalLanguage)){
                params.put("schedule_date_time", naturalLanguage);
            }
            params.put("view_id", viewId);

            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to set a flag on a message
     */
    public static JSONObject setMessageFlag( String messageUId, String type, String muteFlag) {
        // type and muteFlag are passed through as strings, under type and flag, and view_id is
        // attached.
        JSONObject json = createRequest("message_set_flag");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", messageUId);
            params.put("type", type);
            params.put("flag", muteFlag);
            params.put("view_id", viewId);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to delete a message or undo its deletion
     */
    public static JSONObject deleteMessage( String messageUId, boolean isUnDelete, boolean navigate) {
        // message_uids is an object keyed "0" that holds the single uid, {"0": uid}, not an array.
        // put returns the same object, which lets it be built inline.
        JSONObject json = createRequest("message_delete");
        try {
            JSONObject params = new JSONObject();
            JSONObject message = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uids", message.put("0", messageUId));
            params.put("operation", isUnDelete ? "undo" : "delete");
            // is_detail is sent only when undoing a deletion, as 1 or 0 from navigate; a plain
            // delete never carries it.
            if (isUnDelete) {
                params.put("is_detail", navigate ? 1 : 0);
            }
            params.put("view_id", viewId);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }


    /**
     * API request to send the typing status of the user in a conversation
     */
    public static JSONObject setTypingStatus (String messageUid, boolean isTyping) {
        // messageUid names the conversation and goes out as parent_message_uid. The flag is 1
        // while typing and 0 otherwise.
        JSONObject json = createRequest("message_typing_status");
        int typingStatus = isTyping ? 1 : 0;
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("parent_message_uid", messageUid);
            params.put("is_typing", typingStatus);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to mute a task
     */
    public static JSONObject muteTask( String messageUId ) {
        // muteTask and unmuteTask build the same task_mute call and differ only in is_mute: 1
        // here, 0 below. setTeamMute does the same for teams with a single boolean.
        JSONObject json =  createRequest("task_mute");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("task_uid", messageUId);
            params.put("is_mute", 1);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to unmute a task
     */
    public static JSONObject unmuteTask( String messageUId) {
        JSONObject json = createRequest("task_mute");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("task_uid", messageUId);
            params.put("is_mute", 0);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to add a worklog to the existing task
     */
    public static JSONObject addWorklog( String jsonTextView, String messageUIdCoordinate, String refineFactor, String showID2, String showID3) {
        // Arguments map by position: jsonTextView is start_time, messageUIdCoordinate pause_time,
        // refineFactor log_message, showID2 message_uid and showID3 user_id. putOpt leaves user_id
        // out when showID3 is null.
        JSONObject json = createRequest("worklog_add");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("start_time", jsonTextView);
            params.put("pause_time", messageUIdCoordinate);
            params.put("log_message", refineFactor);
            params.putOpt("user_id", showID3);
            params.put("message_uid", showID2);
            params.put("operation", "add");
            json.put("params", params);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return json;

    }

    /**
     * API request to remove a worklog from the existing task
     */
    public static JSONObject removeWorklog( String jsonTextView, int messageUIdCoordinate, String refineFactor, String showID2, String showID3) {
        // Shares the worklog_add method with addWorklog and differs in its operation value,
        // remove. It sends an hours count as a string (3 becomes "3") where addWorklog sends
        // pause_time.
        JSONObject json = createRequest("worklog_add");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("start_time", jsonTextView);
            params.put("log_message", refineFactor);
            params.putOpt("user_id", showID3);
            params.put("hours", messageUIdCoordinate+"");
            params.put("message_uid", showID2);
            params.put("operation", "remove");
            json.put("params", params);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }



    /**
     * API request to attach files from the library
     */
    public static JSONObject attachFileFromLibrary(String jsonTextView, String callerTag, JSONObject embedTheFile) {
        // Built through buildParamsRequest, so no session_id is sent. The identity comes from the
        // given magic word (callerTag), the current user's id and magicWord2 under
        // native_witty_magic_word. jsonTextView goes out as team_owner_id, and is_template is
        // always 1.
        return buildParamsRequest("file_attach_from_library",
                new Param( "magic_word", callerTag),
                new Param( "user_id", AppSettings.getCurrentUser().getUserId()),
                new Param( "is_template", 1),
                new Param( "team_owner_id", jsonTextView),
                new Param( "native_witty_magic_word", AppSettings.getCurrentUser().magicWord2),
                new Param( "file_entry_list", embedTheFile));
    }

    /**
     * API request used to fetch the quality list using message_quality_list function
     */
    public static JSONObject getMessageQualityList( String refineFactor, long doerDateUid_Index, boolean inDataCount) {
        // refineFactor carries the message uid, and doerDateUid_Index is sent as a decimal string
        // under doer_date_uid. inDataCount, sent as 1 or 0, goes under is_only_checked_qualities.
        JSONObject json =  createRequest("message_quality_list");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("message_uid", refineFactor);
            params.put("doer_date_uid", Long.toString(doerDateUid_Index));
            params.put("is_only_checked_qualities", inDataCount ? 1 : 0);
            json.put("params", params);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to check or unCheck task quality for a particular task.
     */
    public static JSONObject checkMessageQuality( int importance, String messageUIdPs,
            String doerDateUidFrom, String isDataQuality, long detailType, int messageUid) {
        // Arguments map by position: importance is quality_uid, messageUIdPs is message_uid,
        // detailType is doer_date_uid (sent as a string), and the int messageUid is sent as
        // is_checked.
        JSONObject json =  createRequest("message_quality_check");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("quality_uid", importance);
            params.put("message_uid", messageUIdPs);
            // An empty doerDateUidFrom sends isDataQuality as doer_user_email; otherwise
            // doerDateUidFrom is sent as doer_user_id. Exactly one of the two keys is written.
            if( TextUtils.isEmpty(doerDateUidFrom)) {
                params.put("doer_user_email", isDataQuality);
            } else {
                params.put("doer_user_id", doerDateUidFrom);
            }

            params.put("doer_date_uid", Long.toString(detailType));
            params.put("is_checked", messageUid);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to fetch the package of the user
     */
    public static void getUserPackage( Context context, ResponseCallback<JSONObject, ApiError> callbackSuccess) {
        // Sends nothing but session_id, via buildSessionRequest with no Param, to the "whereis"
        // target.
        JSONObject json = buildSessionRequest("user_get_package");
        new ApiRequest<>( context, json, "whereis", callbackSuccess);
    }

    public static void getImageList(Context context, String messageUid, String url, ResponseCallback<JSONObject, ApiError> callback, String magicWord) {
        // The file window is nested as a separate data object: message uid, file entry uid, and
        // 100 entries requested on each side. Below, an empty or null magicWord turns that Param
        // into null. buildParamsRequest skips null Params, so owner_witty_magic_word appears only
        // when a magic word is given.
        JSONObject dataJsonObject = new JSONObject();
        try {
            dataJsonObject.put("message_uid", messageUid);
            dataJsonObject.put("file_entry_uid", url);
            dataJsonObject.put("n_next", 100);
            dataJsonObject.put("n_prev", 100);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Fetch specific witty id
        JSONObject json = buildParamsRequest("file_get_image_list",
                new Param( "type", "MESSAGE"),
                new Param( "magic_word", AppSettings.getCurrentUser().magicWord2),
                TextUtils.isEmpty(magicWord) ? null : new Param( "owner_witty_magic_word", magicWord),
                new Param( "user_id", AppSettings.getCurrentUser().getUserId()),
                new Param( "data", dataJsonObject));

        // Sent to the "witty" target. No session_id is included; the current user's id and
        // magicWord2 carry the identity.
        new ApiRequest<>( context, json, "witty", callback);
    }

    /**
     * Copies each non-null Param into params in argument order. A later Param with the same key
     * overwrites an earlier one, and a Param with a null value leaves its key out. No session_id
     * is added. On a JSONException both the stack trace and the method name are logged, and the
     * request is returned, possibly without params.
     */
    public static JSONObject buildParamsRequest(String method, Param... params) {
        JSONObject request = createRequest(method);
        JSONObject paramsJsonObject = new JSONObject();
        try {
            for (Param param : params) {
                if( param != null )
                    paramsJsonObject.put(param.key, param.value);
            }
            request.put("params", paramsJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Json exception during method: " + method);
        }
        return request;
    }

    /**
     * Puts session_id first, then the Params, so a Param keyed session_id would replace it. Unlike
     * buildParamsRequest it does not skip null entries. A null Param throws NullPointerException,
     * which the JSONException catch does not stop.
     */
    public static JSONObject buildSessionRequest(String method, Param... params) {
        JSONObject request = createRequest(method);
        JSONObject paramsJsonObject = new JSONObject();
        try {
            paramsJsonObject.put("session_id", AppSettings.getCurrentUser().sessionId);
            for (Param param : params) {
                paramsJsonObject.put(param.key, param.value);
            }
            request.put("params", paramsJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "Json exception during method: " + method);
        }
        return request;
    }

    /**
     * API request to purge a message from the server, optionally for all users
     */
    public static void purgeMessage (Context context, MessageDetail detail, ResponseCallback<JSONObject, ApiError> callback) {
        // Users with generic rights purge the message for everyone; otherwise only message_uid is
        // sent. detail must not be null, and the value of detail.getMessageUid() is what goes into
        // message_uid.
        JSONObject json = buildSessionRequest("message_purge"
                , detail.hasGenericRights() ?
                        new Param[]{ new Param( "is_purge_from_all", 1), new Param( "message_uid", detail.getMessageUid())} :
                        new Param[]{new Param( "message_uid", detail.getMessageUid())});

        new ApiRequest<>( context, json, "witty", callback);
    }

    /**
     * API request to save a new team
     */
    public static JSONObject addTeam( Context context, JSONObject json, String type, String positiveButtonText,
            ResponseCallback<JSONObject, ApiError> callback) {
        // positiveButtonText is used as the team name and json as member_list. Every team built
        // here has is_public fixed at 0.
        JSONObject request = createRequest("team_add");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("type", type);
            params.put("member_list", json);
            params.put("name", positiveButtonText);
            params.put("is_public", 0);
            request.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, request, "witty", callback );
        return request;
    }

    /**
     * API request to invite team members
     */
    public static JSONObject inviteTeamMembers(Context context, JSONObject json, String messageUid, ResponseCallback<JSONObject, ApiError> callback ) {
        // messageUid is sent as team_uid and json as user_list; the request goes at once to
        // "witty".
        JSONObject request = createRequest("team_membership_invite");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("team_uid", messageUid);
            params.put("user_list", json);
            request.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, request, "witty", callback );
        return request;
    }

    /**
     * API request to get team membership requests
     */
    public static JSONObject getMembershipRequestList( int nData, int period, boolean isDetailsRequired) {
        // nData is the start offset, from_index, and period the page size, n_records.
        // isDetailsRequired is sent as include_decide_later, 1 or 0.
        JSONObject json =  createRequest("team_membership_request_list");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("from_index", nData);
            params.put("n_records", period);
            if (isDetailsRequired) {
                params.put("include_decide_later", 1);
            } else {
                params.put("include_decide_later", 0);
            }

            json.put("params", params);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the rapport suggestion list
     */
    public static JSONObject getRapportSuggestionList(int period, boolean isDetailsRequired, String indexFrom) {
        // A non-null indexFrom must be numeric. Otherwise Long.parseLong throws
        // NumberFormatException, and the Exception catch turns that into a request with no params.
        // A null indexFrom simply leaves index_from out.
        JSONObject json =  createRequest("rapport_suggestion_list");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("n_records", period);
            if(indexFrom != null )
                params.put("index_from", Long.parseLong(indexFrom));
            if (isDetailsRequired) {
                params.put("is_details_required", 1);
            } else {
                params.put("is_details_required", 0);
            }
            json.put("params", params);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get rapport requests
     */
    public static JSONObject getRapportRequestList( int nData, int period, boolean isRapportId, boolean isDetailsRequired) {
        // nData is the page size, n_records, and period is offset. isRapportId drives
        // include_decide_later and isDetailsRequired drives is_details_required, each as 1 or 0.
        JSONObject json =  createRequest("rapport_request_list");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("n_records", nData);
            params.put("offset", period);

            if(isRapportId) {
                params.put("include_decide_later", 1);
            } else {
                params.put("include_decide_later", 0);
            }
            if(isDetailsRequired ) {
                params.put("is_details_required", 1);
            } else {
                params.put("is_details_required", 0);
            }
            json.put("params", params);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the rapport list
     */
    public static JSONObject getRapportList( int rapportCount, String responseCallbackDefault, boolean isDataStringBuffer, String isRapportId) {
        // isRapportId must be non-null, since equals is called on it. The string "0" means no user
        // filter, while any other value, even "", is sent as user_id. A non-empty
        // responseCallbackDefault is sent as from_user_id.
        JSONObject json =  createRequest("rapport_list");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("n_records", rapportCount);
            if (!TextUtils.isEmpty(responseCallbackDefault)) {
                params.put("from_user_id", responseCallbackDefault);
            }

            if (!isRapportId.equals("0")) {
                params.put("user_id", isRapportId);
            }

            if(isDataStringBuffer) {
                params.put("is_details_required", 1);
            } else {
                params.put("is_details_required", 0);
            }
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to change the rapport status with a user
     */
    public static JSONObject changeRapportStatus( String userId, String operation, boolean confidential) {
        // operation is passed through as given, and confidential is sent as is_confidential, 1 or
        // 0.
        JSONObject json = createRequest("rapport_status_change");
        JSONObject params = new JSONObject();
        try {
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("user_id", userId);
            params.put("operation", operation);
            if(confidential) {
                params.put("is_confidential", 1);
            } else {
                params.put("is_confidential", 0);
            }
            json.put("params", params);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to send a rapport request to a user
     */
    public static JSONObject sendRapportRequest( String jsonObjectCoordinate, boolean calculatedWidth) {

        // jsonObjectCoordinate is the target user's id and calculatedWidth the confidential flag,
        // sent as 1 or 0.
        JSONObject json = createRequest("rapport_request_send");
        JSONObject params = new JSONObject();
        try {
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("user_id", jsonObjectCoordinate);
            if(calculatedWidth) {
                params.put("is_confidential", 1);
            } else {
                params.put("is_confidential", 0);
            }
            json.put("params", params);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to search the mobile data of the given object type
     */
    public static JSONObject searchObjectMobileData(Context context, String searchObjectType, String refineFactor, String teamUid,
            int nTeams, int teamsFrom, int nRapports, int rapportsFrom, int nContacts, int contactsFrom,
            int nEmails, int emailsFrom, ResponseCallback<JSONObject, ApiError> callback) {
        // Each of the four result groups is requested only when its count is non-zero, each with
        // its own page window whose start is sent as a string. nTeams 20 with teamsFrom 40 yields
        // teams: {n_records: 20, index_from: "40"}. A zero count omits the group whatever its
        // start value.
        JSONObject json = createRequest("search_object_mobile_data");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("search_object_type", searchObjectType);
            if (!TextUtils.isEmpty(refineFactor)) {
                params.put("refine_factor", refineFactor);
            }
            if (!TextUtils.isEmpty(teamUid)) {
                params.put("team_uid", teamUid);
            }
            if (nTeams != 0) {
                JSONObject range = new JSONObject();
                range.put("n_records", nTeams);
                range.put("index_from", "" + teamsFrom);
                params.put("teams", range);
            }
            if (nRapports != 0) {
                JSONObject range = new JSONObject();
                range.put("n_records", nRapports);
                range.put("index_from", "" + rapportsFrom);
                params.put("rapports", range);
            }
            if (nContacts != 0) {
                JSONObject range = new JSONObject();
                range.put("n_records", nContacts);
                range.put("index_from", "" + contactsFrom);
                params.put("contacts_except_rapports", range);
            }
            if (nEmails != 0) {
                JSONObject range = new JSONObject();
                range.put("n_records", nEmails);
                range.put("index_from", "" + emailsFrom);
                params.put("emails", range);
            }
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API request to get all professional info
     */
    public static JSONObject searchProfessionalData (Context context, String query, String teamId, String object, int nRecords, int offset,
            ResponseCallback<JSONObject, ApiError> callback) {
        // The object type is fixed to professional in detail mode. query goes out as team_uid and
        // teamId as team_owner_id. object becomes the single entry of refine_factor.keywords, as
        // in {"keywords": ["x"]}, and the request goes to "whereis".
        JSONObject json =  createRequest("search_object_data");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("search_object_type", "professional");
            params.put("team_uid", query);
            params.put("team_owner_id", teamId);
            params.put("search_type", "detail");

            JSONObject keywords = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(object);
            keywords.put("keywords", jsonArray);
            params.put("refine_factor", keywords);

            params.put("n_records", nRecords);
            params.put("offset", offset);

            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "whereis", callback);
        return json;
    }

    /**
     * API request to search the detail data of the given object type
     */
    public static JSONObject searchObjectData(Context context, String searchObjectType, JSONObject refineFactor, int nRecords, int offset,
            String uri, ResponseCallback<JSONObject, ApiError> callback) {
        // General detail search in which the caller chooses both the object type and the target
        // string passed to ApiRequest.
        JSONObject json = createRequest("search_object_data");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("search_object_type", searchObjectType);
            params.put("search_type", "detail");
            params.put("refine_factor", refineFactor);
            params.put("n_records", nRecords);
            params.put("offset", offset);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, uri, callback);
        return json;
    }

    /**
     * API request to save the filters of the action page
     */
    public static JSONObject saveServerFilters(Context context, String taskUid) {
        // Always saves for the action page. A non-empty taskUid is sent on its own; otherwise
        // refine_factor {announcement: 1} is sent, so exactly one of the two is present.
        JSONObject json = createRequest("server_save_filters");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("page", "action");
            if (!TextUtils.isEmpty(taskUid)) {
                params.put("task_uid", taskUid);
            } else {
                JSONObject refineFactor = new JSONObject();
                refineFactor.put("announcement", 1);
                params.put("refine_factor", refineFactor);
            }
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the readers of a task
     */
    public static JSONObject getTaskReaders( String messageUid, String proposalsList, String sortOrder, int nMembersRecords,
            int records, boolean isDetailsRequired) {
        // Arguments map by position: messageUid is reader_from, proposalsList is reader_type,
        // sortOrder is message_uid, and records is n_guests_records.
        JSONObject json = createRequest("task_readers");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("reader_from", messageUid);
            params.put("reader_type", proposalsList);
            params.put("message_uid", sortOrder);
            params.put("n_members_records", nMembersRecords);
            params.put("n_guests_records", records);
            if(isDetailsRequired) {
                params.put("is_details_required", 1);
            } else {
                params.put("is_details_required", 0);
            }
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to confirm team membership requests for the user of the given request
     */
    public static JSONObject confirmTeamMembershipRequest(String teamUid, String operation, String type, TeamRequest request) {
        // request must be non-null. user_ids holds the single id of request.user and is omitted
        // when that user is null. A null request throws inside the try and, since Exception is
        // caught, leaves the request without params.
        JSONObject json = createRequest("team_membership_request_confirm");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("team_uid", teamUid);
            params.put("operation", operation);
            params.put("type", type);
            if (request.user != null) {
                params.put("user_ids", request.user.getUserId());
            }
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to confirm team membership requests
     */
    public static JSONObject changeAward( String messageUid, String operation, String sortOrder) {
        // Builds the same team_membership_request_confirm call as confirmTeamMembershipRequest,
        // without user_ids. messageUid is the team uid and sortOrder the type.
        JSONObject json = createRequest("team_membership_request_confirm");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("team_uid", messageUid);
            params.put("operation", operation);
            params.put("type", sortOrder);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;

    }

    /**
     * API request to get a list of teams
     */
    public static JSONObject getTeamList( int nRecords, String sortBy, String filterBy, String indexFrom, String refineFactor,
            int isGuestTeams) {
        // All six values are written; a null string leaves its key out, while the two ints are
        // always present.
        JSONObject json = createRequest("team_list");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("sort_by", sortBy);
            params.put("filter_by", filterBy);
            params.put("n_records", nRecords);
            params.put("index_from", indexFrom);
            params.put("is_guest_teams", isGuestTeams);
            params.put("refine_factor", refineFactor);

            json.put("params", params);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the teams of a user
     */
    public static JSONObject getUserTeamList( int indexFrom, String userIdFor, String magicWord, int nRecords) {
        JSONObject json = createRequest("user_team_list");
        try {
            JSONObject params = new JSONObject();

            // A null or empty magicWord falls back to the current user's magicWord2, as in
            // setCompanyReview. user_id is always the current user, and userIdFor goes out as
            // user_id_for.
            if( !TextUtils.isEmpty(magicWord)) {
                params.put("magic_word", magicWord);
            } else {
                params.put("magic_word", AppSettings.getCurrentUser().magicWord2);
            }
            params.put("user_id", AppSettings.getCurrentUser().getUserId());
            params.put("index_from", indexFrom);
            params.put("user_id_for", userIdFor);
            params.put("n_records", nRecords);

            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * API request to get the list of team types
     */
    public static JSONObject getTeamTypeList(Context context, ResponseCallback<JSONObject, ApiError> callback ) {
        // Named in isPublicMethod, yet it still sends the session id. The ApiRequest is created
        // inside the try, so an exception while building means the call is never sent.
        JSONObject json = createRequest("team_type_list");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            json.put("params", params);
            new ApiRequest<>( context, json, "witty", callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the team profile
     */
    public static JSONObject getTeamProfile( String callerTag) {
        JSONObject json =  createRequest("team_profile");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("team_uid", callerTag);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the confirmed team members for any team
     */
    public static JSONObject getTeamMembers (Context context, String teamUid, ResponseCallback<JSONObject, ApiError> callback) {
        // is_confirmed_members is fixed at 1, and the request is sent at once to "witty".
        JSONObject json = createRequest("team_member_list");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("team_uid", teamUid);
            params.put("is_confirmed_members", 1);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest<>(context, json, "witty", callback);
        return json;
    }

    /**
     * API request to mute or unmute a team
     */
    public static JSONObject setTeamMute (String input, boolean mute ) {
        JSONObject json = createRequest("team_mute");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("team_uid", input);
            params.put("is_mute", mute ? 1 : 0 );
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the settings of the current user
     */
    public static JSONObject getUserSettings( ) {
        // user_id_for is the current user's own id, so this reads that user's settings.
        JSONObject json = createRequest("user_get_settings");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("user_id_for", AppSettings.getCurrentUser().getUserId());
            json.put("params", params);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to send the notification settings of the user through user_set_settings API
     */
    public static JSONObject saveUserSettings(NotificationSettings callerTag ) {
        // The NotificationSettings argument supplies its own JSON through toJson(). A null
        // argument throws inside the try and leaves the request without params.
        JSONObject json = createRequest("user_set_settings");

        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("user_id_for", AppSettings.getCurrentUser().getUserId());
            params.put("notification", callerTag.toJson());
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the members of a team with the member status
     */
    public static JSONObject getTeamMembershipDetailList( String teamUid, String teamOwnerId, String magicWord,
            int nRecords,
            int fromIndex) {
        // The filter is fixed: is_creator and is_admin are both 1, and membership_status is {"0":
        // "member"}. Only the team identity and paging change between calls. It carries a magic
        // word and the current user's id instead of session_id.
        JSONObject json = createRequest("team_membership_detail_list");
        try {
            JSONObject params = new JSONObject();
            params.put("magic_word", magicWord);
            params.put("user_id", AppSettings.getCurrentUser().getUserId());
            params.put("team_owner_id", teamOwnerId);
            params.put("team_uid", teamUid);
            params.put("n_records", nRecords);
            params.put("from_index", fromIndex);
            JSONObject filterJson = new JSONObject();
            filterJson.put("is_creator", 1);
            filterJson.put("is_admin", 1);
            JSONObject statusJson = new JSONObject();
            statusJson.put("0", "member");
            filterJson.put("membership_status", statusJson);
            params.put("refine_factor", filterJson);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the notifications of the user
     */
    public static JSONObject getNotificationList(int nRecords, String fromIndex, boolean isUnreadOnly) {
        // is_set_read is fixed at 0, and list_type is unread or all. An empty or null fromIndex
        // leaves notification_from_index out.
        JSONObject json = createRequest("notification_list");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            if (!TextUtils.isEmpty(fromIndex)) {
                params.put("notification_from_index", fromIndex);
            }
            params.put("n_records", nRecords);
            params.put("is_set_read", 0);
            params.put("list_type", isUnreadOnly ? "unread" : "all");
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to mark notifications as read
     */
    public static JSONObject setNotificationsRead(String notificationIds, Context context,
            ResponseCallback<JSONObject, ApiError> callback) {
        // notificationIds is sent as a single string, and the request goes at once to "witty".
        JSONObject json = createRequest("notification_set_read");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("notification_ids", notificationIds);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API request to get the profile of a company
     */
    public static JSONObject getCompanyProfile (String jsonTextView) {
        // jsonTextView carries the company alias, and the fact count is fixed at 5.
        JSONObject json = createRequest("company_get_profile");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            params.put("company_alias", jsonTextView);
            params.put("n_facts", 5);

            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to delete the badge cache of the user
     */
    public static JSONObject deleteBadgeCache() {
        JSONObject json = createRequest("user_delete_badge_cache");
        try {
            JSONObject params = new JSONObject();
            params.put("session_id", AppSettings.getCurrentUser().sessionId);
            json.put("params", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get the search summary counts
     */
    public static JSONObject searchSummaryCounts(Context context, String isHasDue, boolean showDue, ResponseCallback<Object, ApiError> callback) {
        // summary_type is an object with the single key default, holding isHasDue. showDue adds
        // is_muted 1; when it is false the key is absent. The callback is typed on Object rather
        // than JSONObject.
        JSONObject json = createRequest("search_summary_counts");
        try {
            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("session_id", AppSettings.getCurrentUser().sessionId);

            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObjectCoordinate = new JSONObject();
            jsonObjectCoordinate.put("default", isHasDue);
            jsonArray.put(jsonObjectCoordinate);
            dataJsonObject.put("summary_type", jsonObjectCoordinate);
            if(showDue) {
                dataJsonObject.put("is_muted", 1);
            }
            json.put("params", dataJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API request to send a membership request for a team
     */
    public static JSONObject requestTeamMembership(  String jsonObjectCoordinate, String responseCallbackInput, Context context,
            ResponseCallback<JSONObject, ApiError> callback ) {
        // jsonObjectCoordinate is sent as team_uid and responseCallbackInput as membership_reason,
        // then the request goes at once to "witty".
        JSONObject json = createRequest("team_membership_request");


        try {
            JSONObject jsonParamterCoordinates = new JSONObject();
            jsonParamterCoordinates.put("session_id", AppSettings.getCurrentUser().sessionId);
            jsonParamterCoordinates.put("team_uid", jsonObjectCoordinate);
            jsonParamterCoordinates.put("membership_reason", responseCallbackInput);

            json.put("params", jsonParamterCoordinates);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API request to cancel the membership request for the selected Team
     */
    public static JSONObject cancelTeamMembershipRequest( String teamUid, Context context,
            ResponseCallback<JSONObject, ApiError> callback) {
        // Same team_membership_request_cancel request that cancelTeamRequest builds for a req list
        // type, but sent at once.
        JSONObject json = buildSessionRequest("team_membership_request_cancel", new Param( "team_uid", teamUid));
        new ApiRequest<>( context, json, "witty", callback);
        return json;
    }

    /**
     * API request to cancel a raised membership invitation or request
     */
    public static JSONObject cancelTeamRequest(TeamRequest TeamUir) {
        // listType picks the call. A type containing "inv" cancels an invitation and needs a
        // non-null TeamUir.user for user_id; otherwise one containing "req" cancels the request.
        // The "inv" test runs first, so a type containing both picks the invitation. Anything else
        // is logged and null is returned. Nothing is sent here, so callers must check for null.
        JSONObject json = null;
        String jsonObjectCoordinate = TeamUir.team.getUid();
        if (TeamUir.listType.contains("inv") ) {
            json = buildSessionRequest("team_membership_invitation_cancel"
                    , new Param( "team_uid", jsonObjectCoordinate)
                    , new Param( "user_id", TeamUir.user.getUserId()));

        }
        else if ( TeamUir.listType.contains("req")) {
            json = buildSessionRequest("team_membership_request_cancel", new Param( "team_uid", jsonObjectCoordinate));
        }
        else {
            Log.e(TAG, "Should be not the case");
        }

        return json;

    }

    /**
     * API request to remove members from a team, by default the current user
     */
    public static JSONObject removeTeamMember(String internal, String callerTag, Context context,
            ResponseCallback<JSONObject, ApiError> callback) {
        // A null callerTag removes the current user; otherwise callerTag is sent as user_ids
        // exactly as given. The ApiRequest sits inside the try, so a failure while building means
        // nothing is sent.
        JSONObject json = createRequest("team_membership_remove");
        try {
            JSONObject listUserToRemove = new JSONObject();
            listUserToRemove.put("session_id", AppSettings.getCurrentUser().sessionId);
            listUserToRemove.put("team_uid", internal);

            listUserToRemove.put("user_ids", callerTag == null ? AppSettings.getCurrentUser().getUserId() : callerTag);

            json.put("params", listUserToRemove);
            new ApiRequest<>( context, json, "witty", callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to change the role of a team member
     */
    public static JSONObject changeTeamMemberRole(String jsonObjectCoordinate, String rolecoordinate, String calculatedWidth) {
        // Arguments map by position: jsonObjectCoordinate is team_uid, rolecoordinate user_id, and
        // calculatedWidth user_role.
        JSONObject json = createRequest("teammember_change_role");
        try {
            JSONObject json1 = new JSONObject();
            json1.put("session_id", AppSettings.getCurrentUser().sessionId);
            json1.put("team_uid", jsonObjectCoordinate);
            json1.put("user_id", rolecoordinate);
            json1.put("user_role", calculatedWidth);
            json.put("params", json1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * API request to get a team's settings
     */
    public static void getTeamSetting(String internal, Context context, ResponseCallback<JSONObject, ApiError> callback) {
        // getTeamSetting and getTeamSettingByEmail send the same task_get_team_setting call, keyed
        // by team_uid here and team_email below.
        JSONObject json = buildSessionRequest("task_get_team_setting", new Param("team_uid", internal));
        new ApiRequest<>( context, json, "witty", callback);
    }

    /**
     * API request to get a team's settings by the team email
     */
    public static void getTeamSettingByEmail(String jsonObjectCoordinate, Context context, ResponseCallback<JSONObject, ApiError> callback) {
        JSONObject json = buildSessionRequest("task_get_team_setting", new Param("team_email", jsonObjectCoordinate));
        new ApiRequest<>( context, json, "witty", callback);
    }

    /**
     * API request to change the password
     */
    public static void changePassword(Context context, String oldPassword, String newPassword, String confirmPassword, String
            captchaCodeId, ResponseCallback<JSONObject, ApiError> callback) {
        // Arguments go out by position: oldPassword and newPassword as named, then the third and
        // fourth strings as captcha_id and captcha_code. Sent to "whereis"; nothing is returned.
        JSONObject json = createRequest("password_change");

        try {
            JSONObject json1 = new JSONObject();
            json1.put("session_id", AppSettings.getCurrentUser().sessionId);
            json1.put("old_password", oldPassword);
            json1.put("new_password", newPassword);
            json1.put("captcha_id", confirmPassword );
            json1.put("captcha_code", captchaCodeId );

            json.put("params", json1);

        } catch (Exception e) {
            e.printStackTrace();
        }
        new ApiRequest<>( context, json, "whereis", callback);

    }

    /**
     * API request to delete a membership invitation of a team
     */
    public static void deleteMembershipInvitation (String requestUid, Context context,
            ResponseCallback<JSONObject, ApiError> callback) {
        // requestUid is sent as team_uid.
        JSONObject json = buildSessionRequest("team_membership_invitation_delete", new Param( "team_uid", requestUid));
        new ApiRequest<>( context, json, "witty", callback);
    }

    /**
     * API request to get the event type list
     */
    public static void getEventTypeList (Context context, ResponseCallback<Object, ApiError> callback) {
        // Session-only request whose callback is typed on Object.
        JSONObject json = buildSessionRequest("event_type_list");
        new ApiRequest<>( context, json, "witty", callback);
    }

    /**
     * API request to delete the membership request of a user for a team
     */
    public static void deleteMembershipRequest (Context context, TeamRequest conversationHash, ResponseCallback<JSONObject, ApiError> callback) {
        // The team's uid is sent as team_uid and the user's id as user_id. Both team and user must
        // be non-null; nothing here catches their absence.
        String requestUid = conversationHash.team.getUid();
        String contactUId = conversationHash.user.getUserId();
        JSONObject json = buildSessionRequest("team_membership_request_delete"
                , new Param( "team_uid", requestUid)
                , new Param( "user_id", contactUId));
        new ApiRequest<>( context, json, "witty", callback);
    }

    /**
     * API request to get the secure contact list
     */
    public static void getSecureContactList(Context context, ResponseCallback<JSONObject, ApiError> callback) {
        // getSecureContactList and getCircleList each send nothing but session_id to the "whereis"
        // target.
        JSONObject json = buildSessionRequest("secure_contact_list");
        new ApiRequest<>(context, json, "whereis", callback);
    }

    /**
     * API request to get the circles of the user
     */
    public static void getCircleList(Context context, ResponseCallback<JSONObject, ApiError> callback) {
        JSONObject json = buildSessionRequest("circle_list");
        new ApiRequest<>(context, json, "whereis", callback);
    }

    /**
     * API request to get the members of a circle
     */
    public static void getCircleMemberList(Context context, ResponseCallback<JSONObject, ApiError> callback, int circleId) {
        // circleId is sent as a decimal string, 7 becoming "7", not as a number.
        JSONObject json = buildSessionRequest("circle_member_list", new Param("circle_id", "" + circleId));
        new ApiRequest<>(context, json, "whereis", callback);
    }



    /**
     * Key and value pair read by buildParamsRequest and buildSessionRequest. The value is stored
     * as given and later written with JSONObject.put, so it must be a type org.json accepts, and a
     * null value leaves the key out.
     */
    public static class Param {
        private String key;
        private Object value;
        public Param(String key, Object value) {
            this.key = key;
            this.value = value;
        }
    }

}
