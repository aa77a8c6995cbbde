/*
 * Logs a user in through a chain of three requests. login first loads the server configuration
 * through ApiRequests.getAgentNativeWitty. ConfigListener stores the URLs it returns in
 * AppSettings, clears the client identifier and calls loginWithSession, which fetches a new
 * identifier through SessionRequest before sendLogin posts the credentials to the login host.
 * LoginResponseListener either reports that signup is required or saves the returned profile and
 * reports false. The arguments are kept in fields so that each later step, run from a listener,
 * can reuse them.
 */
package com.torderel.android.api.request;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.torderel.android.AppSettings;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ErrorLogger;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.UserProfile2;
import com.torderel.android.model.WBCaptcha;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest {

	/**
	 * Kept between steps: email, password, captcha and rememberMe go into loginUser in sendLogin,
	 * while gtToken is read from the default preferences under "gt" in loginWithSession.
	 */
	private String email, password, pin, gtToken;
	/**
	 * signupRequired is the Boolean handed to the callback on success.
	 */
	private boolean rememberMe, signupRequired;
	private Context context;
	private ResponseCallback<Boolean, ApiError> callback;
	private WBCaptcha captcha;
    private String logTag = LoginRequest.class.getSimpleName();

	public LoginRequest(Context context,
			ResponseCallback<Boolean, ApiError> callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Entry point for a full login; the configuration request started here ends in
	 * loginWithSession, which gets these same values from the fields.
	 */
	public void login(String email, String password, String pin,
					  boolean rememberMe, WBCaptcha captcha) {
		this.email = email;
		this.password = password;
		this.pin = pin;
		this.rememberMe = rememberMe;
		this.captcha = captcha;

		// Load the server configuration first; its listener continues with
		// loginWithSession.
		ApiRequests.getAgentNativeWitty(email, password, context,
				new ConfigListener());
	}

	/**
	 * Can also be called directly when the configuration is already loaded; then an existing
	 * client identifier is reused and no session request is made.
	 */
	public void loginWithSession(String email, String password, String pin,
								 boolean rememberMe, WBCaptcha captcha) {
		this.email = email;
		this.password = password;
		this.pin = pin;
		this.rememberMe = rememberMe;
		this.captcha = captcha;
		this.gtToken = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("gt", "");

		if (AppSettings.getClientIdentifier() == null) {
			SessionRequest session = new SessionRequest(context,
					new LoginSessionListener());
			session.fetchSession();
		} else {
			sendLogin();
		}
	}

	/**
	 * Uses the identifier and login host currently in AppSettings; on the path from login they
	 * come from the session reply and the configuration reply.
	 */
	public void sendLogin() {
		JSONObject object = ApiRequests.loginUser(email, password,
				AppSettings.getClientIdentifier(), rememberMe, captcha, gtToken);
		new ApiRequest<>(context, object,
				AppSettings.getLoginHostUrl(), new LoginResponseListener());
	}

	private class LoginSessionListener implements
			ResponseCallback<String, ApiError> {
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
			sendLogin();
		}

		public void handleError(ApiError error) {
            // A NullPointerException thrown while reporting is logged through ErrorLogger instead
            // of propagating.
            try {
                callback.onError(error);
            } catch (NullPointerException e) {
                ErrorLogger.logNpe(e, logTag);
            }
		}
	}

	private class ConfigListener implements
			ResponseCallback<JSONObject, ApiError> {
		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject result) {
			handleConfigResponse(result);
		}

		/**
		 * Each setter receives optString output, so a key missing from the reply stores "" instead
		 * of failing; only the two derived values below are skipped when their key is absent.
		 */
		public void handleConfigResponse(JSONObject json) {
            try {
                AppSettings.setWittyUrl(json.optString("witty_url"));
                AppSettings
                        .setWebsocketUrl(json.optString("web_socket_url"));
                AppSettings
                        .setWhereisWebsocketUrl(json
                                .optString("whereis_web_socket_url"));
                if (json.has("witty_url")) {
                    // Part after "scheme://", without the last character
                    String url = json.optString("witty_url").trim();
                    int firstIndx = url.indexOf("/");
                    int secondIndx = url.indexOf("/", firstIndx + 1);
                    AppSettings.setServerUrl(url.substring(secondIndx + 1,
                            url.length() - 1).trim());
                }
                AppSettings.setLoginHostUrl(json
                        .optString("login_host_url"));
                AppSettings.setProfileUploadUrl(json
                        .optString("profile_upload_url"));
                AppSettings
                        .setFileUploadUrl(json.optString("file_upload_url"));
                if (json.has("app_url")) {
                    String url = json.optString("app_url").trim();
                    int firstIndx = url.indexOf("/");
                    int secondIndx = url.indexOf("/", firstIndx + 1);
                    // Same slicing as for witty_url, with "@" put in front, so a value of the same
                    // shape gives "@host".
                    AppSettings.setDomainUrl("@"
                            + url.substring(secondIndx + 1, url.length() - 1)
                            .trim());
                }
                // clear session for fetch
                AppSettings.setClientIdentifier(null);
                // Because the identifier was just cleared, loginWithSession always fetches a new
                // one through SessionRequest before sendLogin runs.
                loginWithSession(email, password, pin, rememberMe, captcha);

            } catch (NullPointerException e) {
                // A NullPointerException raised in this block is logged and reported through
                // handleError with the message and code of ApiError.UNKNOWN_ERROR.
                ErrorLogger.logNpe(e, logTag);
                handleError(new ApiError(ApiError.UNKNOWN_ERROR.message, ApiError.UNKNOWN_ERROR.code));
            }
		}

		public void handleError(ApiError error) {
            try {
                callback.onError(error);
            } catch (NullPointerException e) {
                ErrorLogger.logNpe(e, logTag);
            }
		}
	}

	/**
	 * Final step: turns the login reply into the Boolean result, true when the server asks for
	 * signup and false after the profile has been stored.
	 */
	private class LoginResponseListener implements
			ResponseCallback<JSONObject, ApiError> {
		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject result) {
			handleResponse(result);
		}

		public void handleResponse(JSONObject json) {
			try {
				// The flag's value counts (true or a non-zero number); when it is set, no profile
				// is saved.
				if (json.optBoolean("is_signup_required", json.optInt("is_signup_required") > 0)) {
					signupRequired = true;
				} else {
					signupRequired = false;
					// The profile is built from the reply, with the email entered by the user set
					// first, and it is saved to preferences before the callback hears of success.
					UserProfile2 user = new UserProfile2();
					user.setEmail(email);
                    user.loadFromJson(json, context);
                    user.saveToPreferences(context);
                    user.getCompany().setAlias(user.company.getAlias());
                    AppSettings.logout(user);
                    // Enable the launcher alias of the reader tab activity
                    PackageManager pm = context.getPackageManager();
                    ComponentName compName = new ComponentName(context,
                            "com.torderel.android.create.TabSelectReaderActivityAlias");
                    pm.setComponentEnabledSetting(compName,
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP);
				}
                // Reached from both branches, so the callback gets true with no profile stored, or
                // false once the profile work above has finished.
                callback.onSuccess(signupRequired);
            } catch (JSONException e) {
				e.printStackTrace();
				callback
						.onError(ApiError.fromJsonException(e));
            } catch (NullPointerException e) {
                // A NullPointerException is logged and then reported to the callback as an error.
                ErrorLogger.logNpe(e, logTag);
                // Unlike the JSONException branch, which calls the callback directly, this goes
                // through handleError, so a second NullPointerException from the callback is also
                // logged.
                handleError(new ApiError(ApiError.UNKNOWN_ERROR.message, ApiError.UNKNOWN_ERROR.code));
            }
		}

		public void handleError(ApiError error) {
            try {
                callback.onError(error);
            } catch (NullPointerException e) {
                ErrorLogger.logNpe(e, logTag);
            }
		}
	}
}
