/*
 * Runs the HTTP side of an API call. createJsonRequest or uploadFile queues a Volley request on
 * the shared RequestManager queue, and replies come back through responseListener or
 * errorListener. Those listeners turn each reply into either handleSuccess or handleError.
 * handleSuccess calls the callback and drops the matching socket request by id. handleError maps
 * special codes to logout, the maintenance screen or the API-limit screen, either before calling
 * onError or in place of it. toApiError and isSslCertificateError sort Volley failures into the
 * ApiError constants.
 */
package com.torderel.android.api;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Logger;
import com.torderel.android.ui.fragment.MoreTabFragment;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.util.SessionManager;
import com.torderel.android.util.UtilityFunctions;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogger<R> {

  private ResponseCallback<R, ApiError> callback;
  private String url;
  private Context context;
  private static final String TAG = ErrorLogger.class.getSimpleName();

  public ErrorLogger(Context context, String url, ResponseCallback<R, ApiError> callback) {
    this.callback = callback;
    this.url = url;
    this.context = context;
  }

  /**
   * Order matters. An ApiVolleyError keeps its parsed error. Otherwise the cause is tested in
   * turn: connection or DNS failure gives OFFLINE_ERROR, an expired or not-yet-valid certificate
   * gives DATE_TIME_ERROR, and a JSON failure gives UNKNOWN_ERROR. Only then does any
   * networkResponse give SERVER_ERROR, and an exact TimeoutError give TIMEOUT_ERROR. A timeout
   * that carries a networkResponse is therefore reported as SERVER_ERROR.
   */
  public static ApiError toApiError(VolleyError error) {
    ApiError apiError;
    if (error instanceof ApiVolleyError) {
      apiError = ((ApiVolleyError)error).getApiError();
    } else {
      Throwable throwable = error.getCause();
      if (throwable != null && ((throwable instanceof ConnectException)
                                || (throwable instanceof UnknownHostException))) {
        apiError = ApiError.OFFLINE_ERROR;
      } else if (isSslCertificateError(throwable)) {
        apiError = ApiError.DATE_TIME_ERROR;
      } else if (throwable instanceof JSONException) {
        apiError = ApiError.UNKNOWN_ERROR;
      } else if (error.networkResponse != null) {
        apiError = ApiError.SERVER_ERROR;
        apiError.message = "Something went wrong, please try again later.";
      } else if (error.getClass().equals(TimeoutError.class)) {
        apiError = ApiError.TIMEOUT_ERROR;
      } else {
        apiError = ApiError.SERVER_ERROR;
        apiError.message = "Something went wrong, please try again later.";
      }
    }

    return apiError;
  }

  /**
   * Looks further only when t itself is an SSLHandshakeException. It then checks up to 20 links of
   * the cause chain, starting with t, for an expired or not-yet-valid certificate; a null cause
   * ends the walk with false.
   */
  public static boolean isSslCertificateError(Throwable t) {
    boolean error = false;
    if (t != null) {
      if (t instanceof SSLHandshakeException) {
        // if there is a cause survey the Exception tree for SSL error
        int guardLoop = 0;

        do {
          if (t != null && ((t instanceof CertificateExpiredException)
                            || (t instanceof CertificateNotYetValidException))) {
            error = true;
            break;
          }
          if (t != null) {
            t = t.getCause();
          } else {
            break;
          }
          guardLoop++;
        } while (guardLoop < 20); // prevents infinite loop
      }
    }
    return error;
  }

  /**
   * Logs a NullPointerException raised during callback handling without rethrowing, so it stops
   * here instead of reaching Volley's delivery; the cause's trace is also printed to stderr.
   */
  public static void logNpe(NullPointerException e, String tag) {
    Log.e(tag,
          "API call back npe!!, Please see the cause of this. May break functionality", e);
    if (e.getCause() != null) {
      e.getCause().printStackTrace();
    }
  }

  /**
   * JSON and upload requests both deliver here. A null reply becomes code -1. In a JSONObject, a
   * null or missing "error" means success. With no "method", the reply's "id" is copied into the
   * "result" object so handleSuccess can remove the socket request by it; with a "method", the
   * bare "result" is passed on. Otherwise the "error" object is parsed, with "id" as its source.
   * Non-JSON replies pass straight through.
   */
  private Response.Listener<R> responseListener = new Response.Listener<R>() {

    @Override
    public void onResponse(R response) {
      ApiError apiError = new ApiError();
      try {
        if (response == null) {
          apiError.code = -1;
          handleError(apiError);
          Logger.logInfo(TAG, "null response");
        } else if (response instanceof JSONObject) {
          JSONObject jsonResponse = (JSONObject)response;

          Logger.logJson(TAG, jsonResponse);
          if (jsonResponse.isNull("error")) {
            if (TextUtils.isEmpty(jsonResponse.optString("method"))) {
              JSONObject requestObject = jsonResponse.optJSONObject("result");
              // Example: {"id":7,"result":{"a":1}} reaches the callback as {"a":1,"id":7}; a
              // missing id is written as 0.
              requestObject.put("id", jsonResponse.optInt("id"));
              handleSuccess((R)requestObject);
            } else {
              handleSuccess((R)jsonResponse.getJSONObject("result"));
            }
          } else {
            if (!jsonResponse.isNull("error")) {
              Logger.logJson(TAG, jsonResponse);
              apiError.setSource(jsonResponse.getString("id"));
              apiError.parseResponse(jsonResponse.getJSONObject("error"));
              handleError(apiError);
            }
          }
        } else {
          Logger.logInfo(TAG, response.toString());
          handleSuccess(response);
        }
      } catch (JSONException e) {
        apiError.message = e.getMessage();
        handleError(apiError);
      } catch (Exception e) {
        apiError.message = e.getMessage();
        handleError(apiError);
      }
    }
  };
  /**
   * Network and HTTP failures are classified by toApiError and take the same handleError path as
   * errors reported by the server.
   */
  private Response.ErrorListener errorListener = new Response.ErrorListener() {

    @Override
    public void onErrorResponse(VolleyError error) {
      ApiError apiError = toApiError(error);
      handleError(apiError);
    }
  };

  /**
   * A null code gets a generic message. The session code logs out when a user is stored; with none
   * stored (the login screen) it goes to onError. Rate-limit codes open the limit screen instead
   * of onError. -32027 also sets
   * the API-limit lock (the flag named serverTimeSynced), which makes ApiRequest drop non-public
   * calls until a correct captcha lifts it. Every coded error cancels
   * the socket request matching its source.
   */
  private void handleError(ApiError error) {
    try {
      if (error.code == null) {
        error.message = "Something went wrong, please try again later.";
        callback.onError(error);
      } else {
        if (error.code == ApiError.CODE_32001) {
          if (!TextUtils.isEmpty(UtilityFunctions.getStringPref(context, "CURRENT_WBUSER"))) {
            SessionManager.logout(WBApplication.getInstance(), error);
          } else {
            callback.onError(error);
          }
        } else if (error.code == ApiError.CODE_99999) {
          ActivityLauncher.launchMaintenanceScreen(context);
          callback.onError(error);
        } else if ((error.code == -32028)
                   || (error.code == -32027)) {
          if (error.code == -32027) {
            WBApplication.getInstance().setServerTimeSynced(true);
          }
          // The limit screen is told "witty" only when this request's URL equals the current witty
          // URL; any other URL, including a full URL passed as the server type, is labelled
          // "whereis".
          if (url.equals(AppSettings.getWittyUrl())) {
            ActivityLauncher.launchApiLimitExceeded(context, error.code, error.captcha, "witty");
          } else {
            ActivityLauncher.launchApiLimitExceeded(context, error.code, error.captcha,
                                 "whereis");
          }
        } else {
          callback.onError(error);
        }
        new SocketManager<R>().removeRequest(error.source);
      }
    } catch (NullPointerException npe) {
      logNpe(npe, TAG);
    }
  }

  @SuppressWarnings("unchecked")
  private void handleSuccess(R response) {
    try {
      callback.onSuccess(response);
    } catch (NullPointerException npe) {
      logNpe(npe, TAG);
    } catch (JSONException e) {
      handleJsonError(e);
    }
    if (((JSONObject)response).has("id")) {
      try {
        new SocketManager<R>()
            .removeRequest(((JSONObject)response).getString("id"));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Converts the exception with ApiError.fromJsonException and sends it through handleError, so
   * the code-based routing still applies.
   */
  private void handleJsonError(JSONException e) {
    e.printStackTrace();
    ApiError error = ApiError.fromJsonException(e);
    handleError(error);
  }

  /**
   * Rebuilt on every getHeaders call, so a changed user agent or app version is picked up without
   * recreating the request.
   */
  private HashMap<String, String> buildHeaders() {
    HashMap<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "application/json");
    headers.put("User-agent", AppSettings.getUserAgent());
    headers.put("wbos", "Android " + Build.VERSION.RELEASE);
    headers.put("wbapp", "android");
    headers.put("wbosversion", Build.VERSION.RELEASE);
    headers.put("wbappversion", MoreTabFragment.getAppVersionName(context));
    headers.put("wbdevice", Build.MANUFACTURER + " " + Build.MODEL);
    return headers;
  }

  /**
   * Always POSTs postBody to url and queues it at once. The return value is the request the queue
   * accepted, which a caller can use to cancel it. The raw listener cast lets the R-typed listener
   * take Volley's JSONObject.
   */
  public JsonObjectRequest createJsonRequest(final JSONObject postBody) {
    JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url, postBody,
                                                  (Response.Listener) responseListener, errorListener) {

      @Override
      public Map<String, String> getHeaders() {
        return buildHeaders();
      }
    };
    setRetryPolicy(jsonRequest);

    Logger.logJson(TAG, postBody);

    return (JsonObjectRequest)RequestManager.getInstance(context).add(jsonRequest);
  }

  private void setRetryPolicy(Request request) {
    // 60 s timeout, zero retries, backoff multiplier 1.0: a slow call fails once and is not
    // resent.
    request.setRetryPolicy(new DefaultRetryPolicy(60000,
                         0, 1.0F));
  }

  public ProfileImageUploadRequest uploadFile(InputStream fileInputStream,
                                              List<AbstractMap.SimpleEntry<String, String>> urlParms,
                                              String fileName, long fileSize) {
    // Uploads only when AppSettings.networkConnected is set. Otherwise it reports OFFLINE_ERROR and
    // returns null.
    if (AppSettings.networkConnected) {
      for (int i = 0; i < urlParms.size(); i++) {
        Log.i("upload param - ", urlParms.get(i).getKey() + " : "
                                 + urlParms.get(i).getValue());
      }
      // Uses the same listeners as JSON requests, so an upload's JSON reply is unwrapped by
      // "result" and "error" like any other call.
      ProfileImageUploadRequest request = new ProfileImageUploadRequest(url,
              fileInputStream, fileName, urlParms, (Response.Listener) responseListener, errorListener,
              fileSize);
      // 50 s timeout with zero retries; the file is sent once.
      request.setRetryPolicy(new DefaultRetryPolicy(50000,
                           0, 1.0F));
      return (ProfileImageUploadRequest)RequestManager.getInstance(context).add(request);
    } else {
      handleError(ApiError.OFFLINE_ERROR);
      return null;
    }
  }

}
