/*
 * Obtains a captcha for an email address and hands it to the caller as a WBCaptcha, or, through
 * sendAnonymous, passes the server's raw JSON reply on. The captcha path takes up to three
 * requests: connect fetches a client identifier first when AppSettings has none, a first request
 * asks for stored captcha data, and if that reply carries no "captcha_id" CaptchaCheckListener
 * asks for a new captcha, which CaptchaSaveListener parses. Each sender sets sessionMode before it
 * sends, and CaptchaCheckListener reads it later to choose which kind of captcha to generate. The
 * same WBCaptcha instance is parsed into and delivered on every success.
 */
package com.torderel.android.api.request;

import android.content.Context;
import android.text.TextUtils;

import com.torderel.android.AppSettings;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBCaptcha;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptchaRequester {

    private JSONObject request;
    private ResponseCallback<WBCaptcha, ApiError> captchaCallback;
    private ResponseCallback<JSONObject, ApiError> jsonCallback;
    /**
     * Created once per requester and filled by parseJson on each success, so every result
     * delivered by one requester is this same object.
     */
    private WBCaptcha captcha;

    private Context context;
    /**
     * Host for the requests; when it is null or empty, the stored-data request goes to "witty" and
     * the generate request goes to "whereis".
     */
    private String endpoint = "", email;
    /**
     * True for sendSession and sendAnonymous and false for connect and sendCaptcha;
     * CaptchaCheckListener reads it when the reply has no captcha.
     */
    private boolean sessionMode = false;

    /**
     * Only captchaCallback is set here, so an instance built this way suits connect, sendCaptcha
     * and sendSession, which report through it.
     */
    public CaptchaRequester(Context context, String email,
            ResponseCallback<WBCaptcha, ApiError> callback, String hostOverride) {
        this.context = context;
        this.email = email;
        this.captchaCallback = callback;
        captcha = new WBCaptcha();
        endpoint = hostOverride;
    }

    /**
     * Only jsonCallback is set here, so an instance built this way suits sendAnonymous, which
     * reports the raw reply through it.
     */
    public CaptchaRequester(Context context, String email,
            ResponseCallback<JSONObject, ApiError> callback, Object captchaCallback,
            String hostOverride) {
        this.context = context;
        this.email = email;
        this.jsonCallback = callback;
        captcha = new WBCaptcha();
        endpoint = hostOverride;
    }

    public void connect() {
        sessionMode = false;
        if ((AppSettings.networkConnected)) {
            // Without a stored client identifier a session is fetched first; SessionListener
            // stores the new identifier in AppSettings and then calls sendCaptcha, so the request
            // carries one.
            if (AppSettings.getClientIdentifier() == null) {
                SessionRequest session = new SessionRequest(context, new SessionListener());
                session.fetchSession();
            } else {
                sendCaptcha();
            }
        } else {
            // When networkConnected is false, no request is sent and the caller gets the offline error
            // code -64003 straight away.
            captchaCallback.onError(new ApiError(
                    "The internet connection appears to be offline.",
                    -64003));
        }
    }

    /**
     * Can be called directly when AppSettings already holds a client identifier; it also
     * dereferences AppSettings.getCurrentUser(), which therefore must not return null here.
     */
    public void sendCaptcha() {
        sessionMode = false;
        if (AppSettings.networkConnected) {
            request = ApiRequests
                    .getCaptchaStoredData(
                            "en_us", AppSettings.getClientIdentifier(), email,
                            AppSettings.getCurrentUser().sessionId);
            // TextUtils.isEmpty treats null and "" alike, so either value falls back to the
            // default host.
            if (!TextUtils.isEmpty(endpoint)) {
                new ApiRequest<>(context, request,
                        endpoint, new CaptchaCheckListener());
            } else {
                new ApiRequest<>(context, request,
                        "witty", new CaptchaCheckListener());
            }
        } else {
            captchaCallback.onError(new ApiError(
                    "The internet connection appears to be offline.",
                    -64003));
        }
    }

    /**
     * Unlike the other senders, this one does not check networkConnected. It sets sessionMode so that the
     * follow-up generate request is the form variant.
     */
    public void sendSession() {
        sessionMode = true;
        request = ApiRequests.getCaptchaStoredDataForSession("en_us",
                email);
        if (!TextUtils.isEmpty(endpoint)) {
            new ApiRequest<>(context, request,
                    endpoint, new CaptchaCheckListener());
        } else {
            new ApiRequest<>(context, request,
                    "witty", new CaptchaCheckListener());
        }
    }

    /**
     * Sends the same stored-data request as sendSession, but ForwardListener passes the reply to
     * jsonCallback as it is, with no captcha_id check and no generate step.
     */
    public void sendAnonymous() {
        sessionMode = true;
        if ((AppSettings.networkConnected)) {
            request = ApiRequests.getCaptchaStoredDataForSession("en_us",
                    email);
            if (!TextUtils.isEmpty(endpoint)) {
                new ApiRequest<>(context, request, endpoint,
                                           new ForwardListener());
            } else {
                new ApiRequest<>(context, request, "witty",
                                           new ForwardListener());
            }
        } else {
            jsonCallback.onError(new ApiError(
                    "The internet connection appears to be offline.",
                    -64003));
        }
    }

    private class SessionListener implements ResponseCallback<String, ApiError> {

        @Override
        public void onError(ApiError error) {
            handleError(error);
        }
        @Override
        public void onSuccess(String result) {
            handleResponse(result);
        }

        public void handleResponse(String response) {
            AppSettings.setClientIdentifier(response);
            sendCaptcha();
        }

        public void handleError(ApiError error) {
            captchaCallback.onError(error);
        }
    }

    private class CaptchaCheckListener implements ResponseCallback<JSONObject, ApiError> {

        @Override
        public void onError(ApiError error) {
            handleError(error);
        }
        @Override
        public void onSuccess(JSONObject result) {
            handleResponse(result);
        }

        public void handleResponse(JSONObject response) {
            try {
                // A reply with "captcha_id" is parsed and delivered at once; any other reply
                // triggers a second request that generates a captcha.
                if (response.has("captcha_id")) {
                    captcha.parseJson(response);
                    captchaCallback.onSuccess(captcha);
                } else {
                    JSONObject captchaRequest;
                    // The form variant needs only locale and email; the other needs the client
                    // identifier and reads the session id from the "SESSION_ID" preference,
                    // whereas sendCaptcha took it from AppSettings.getCurrentUser().
                    if (sessionMode) {
                        captchaRequest = ApiRequests.generateCaptchaForForm("en_us",
                                email);
                    } else {
                        captchaRequest = ApiRequests.generateCaptcha(
                                "en_us", AppSettings
                                        .getClientIdentifier(), email, UtilityFunctions.getStringPref(context, "SESSION_ID"));
                    }
                    if (!TextUtils.isEmpty(endpoint)) {
                        new ApiRequest<>(context,
                                captchaRequest, endpoint,
                                new CaptchaSaveListener());
                    } else {
                        new ApiRequest<>(context,
                                captchaRequest, "whereis",
                                new CaptchaSaveListener());
                    }
                }
            } catch (JSONException e) {
                // On a parse failure the stack trace is printed and the error is reported to the
                // caller.
                e.printStackTrace();
                // An unreadable reply is reported with code 0, while server errors are passed on
                // unchanged by handleError.
                captchaCallback.onError(new ApiError(
                        "The server response could not be read.", 0));
            }
        }

        public void handleError(ApiError error) {
            captchaCallback.onError(error);
        }
    }

    /**
     * Final step of the captcha path: the generated captcha is parsed into the shared WBCaptcha
     * and delivered.
     */
    private class CaptchaSaveListener implements ResponseCallback<JSONObject, ApiError> {

        @Override
        public void onError(ApiError error) {
            handleError(error);
        }
        @Override
        public void onSuccess(JSONObject result) {
            handleResponse(result);
        }

        public void handleResponse(JSONObject response) {
            try {
                captcha.parseJson(response);
                captchaCallback.onSuccess(captcha);
            } catch (JSONException e) {
                e.printStackTrace();
                captchaCallback.onError(new ApiError(
                        "The server response could not be read.", 0));
            }
        }

        public void handleError(ApiError error) {
            captchaCallback.onError(error);
        }
    }

    /**
     * Nothing here catches a JSONException thrown by jsonCallback, so it goes back to whoever
     * invoked onSuccess.
     */
    private class ForwardListener implements ResponseCallback<JSONObject, ApiError> {

        @Override
        public void onError(ApiError error) {
            handleError(error);
        }
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            handleResponse(result);
        }

        public void handleResponse(JSONObject response) throws JSONException {
            jsonCallback.onSuccess(
                    response);
        }

        public void handleError(ApiError error) {
            jsonCallback.onError(error);
        }
    }
}
