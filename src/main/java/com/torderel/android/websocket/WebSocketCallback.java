/*
 * Routes WebSocket text messages to waiting listeners: replies by request id, server pushes by
 * push type. Callers register with addListener, which also starts a PushTimeoutTimer for the id,
 * or with addPushListener. onStringAvailable parses each message, ignores ids that are neither -1
 * nor pending in SocketManager, and passes results to handleResponse and errors to
 * handleErrorResponse. Both handlers deliver through ResponseTask, then drop the request's
 * listener, timer and SocketManager entry. It is one lazily created instance whose requestId,
 * currentListener and errorResponse fields carry over between messages.
 */
package com.torderel.android.websocket;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.http.WebSocket;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ErrorLogger;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.SocketManager;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Logger;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.util.PushTimeoutTimer;
import com.torderel.android.util.SessionManager;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketCallback<R> implements WebSocket.StringCallback {

    private final String tag = "WBWebSocketCallback";
    private static WebSocketCallback instance;
    private Hashtable<String, ResponseCallback<R, ApiError>> requestListeners, pushListeners;
    /**
     * Scratch fields reused for each message rather than locals; the handlers reset
     * currentListener to null after delivery so a later error without JSON does not pick up a
     * stale one.
     */
    private ResponseCallback<R, ApiError> currentListener, searchWorkListener, searchEventListener, mutedWhatsnewListener;
    /**
     * Id of the message being handled; handleError has no JSON, so it works with the id left here
     * by the last message.
     */
    private String requestId;
    private ApiError errorResponse = new ApiError();
    private Hashtable<String, CountDownTimer> timers;
    private Context context;
    /**
     * Uid of the task now on screen, which matchesLiveView compares with each live_view push's
     * parent uid; until it is set, only pushes without a parent uid match.
     */
    private static String liveViewTaskUid = "";

    private WebSocketCallback() {
        requestListeners = new Hashtable<>();
        pushListeners = new Hashtable<>();
        timers = new Hashtable<>();
    }

    public static synchronized WebSocketCallback getInstance() {
        if (instance == null) {
            instance = new WebSocketCallback();
        }
        return instance;
    }

    public void addListener(ResponseCallback<R, ApiError> listener, String id) {
        if (requestListeners != null) {
            // Hashtable rejects a null id or listener with NullPointerException; the timer started
            // here is cancelled once a reply or error for the same id is handled.
            requestListeners.put(id, listener);
            timers.put(id, new PushTimeoutTimer(id).start());
            Logger.logWithCode(tag, "addListener : " + id + " , " + listener.getClass().getSimpleName(), 2);
        }
    }

    public void addPushListener(ResponseCallback<R, ApiError> listener, String pushType) {
        if (pushListeners != null) {
            pushListeners.put(pushType, listener);
            Logger.logWithCode(tag, "addPushListener : " + pushType + " , " + listener.getClass().getSimpleName(), 2);
        }
    }

    /**
     * Despite the parameter name, this looks the key up among push types, not pending requests.
     */
    public boolean isPushRegistered(String requestId) {
        boolean result = false;
        if (pushListeners != null) {
            Logger.logWithCode(tag, "registeredPushFor : " + requestId, 2);
            result = pushListeners.containsKey(requestId);
        }
        return result;
    } // end isPushRegistered

    public void cancelTimers() {
        // Removing entries while walking the keys works because Hashtable's key Enumeration,
        // unlike its iterators, is not fail-fast.
        Enumeration<String> enumeration = timers.keys();
        while (enumeration.hasMoreElements()) {
            String key = enumeration.nextElement();
            CountDownTimer currentTimer = timers.remove(key);
            currentTimer.cancel();
        }
    } // end cancelTimers

    public String getLiveViewTaskUid() {
        return liveViewTaskUid;
    }

    public void setLiveViewTaskUid(String uid) {
        Logger.logWithCode(tag, "setLiveViewTaskUid : " + uid, 4);
        liveViewTaskUid = uid;
    }

    public void removePushListener(String pushType) {
        if (pushListeners != null) {
            pushListeners.remove(pushType);
            Logger.logWithCode(tag, "removePushListener : " + pushType, 2);
        }
    }

    @Override
    public void onStringAvailable(String message) {
        try {
            // An empty message is reported through handleError with code -1, taking
            // handleErrorResponse's no-JSON path.
            if (!message.isEmpty()) {
                JSONObject json = new JSONObject(message);
                // Id -1 marks a server push; a reply is handled only while SocketManager still
                // holds its request, so others are ignored.
                if ("-1".equals(json.optString("id")) || (SocketManager.hasRequest(json.optString("id")) == true)) {
                    if (json.isNull("error")) {
                        // With no method field the message is a reply, and its id is copied into
                        // result as an int so handleResponse can find the listener: id "42"
                        // becomes 42, which getString reads back as "42". A message with a method
                        // passes result unchanged.
                        if (TextUtils.isEmpty(json.optString("method"))) {
                            JSONObject result = json.optJSONObject("result");
                            // If result is missing or not an object, put throws
                            // NullPointerException, which the generic catch below turns into an
                            // error.
                            result.put("id", json.optInt("id"));
                            handleResponse((R) result);
                        } else {
                            handleResponse((R) json.getJSONObject("result"));
                        }
                    } else if (!(json.isNull("error"))) {
                        Logger.logJson(tag, json);
                        errorResponse.setSource(json.getString("id"));
                        errorResponse.parseResponse(json.getJSONObject("error"));
                        handleErrorResponse(errorResponse, json);
                    }
                }

            } else {
                errorResponse.code = -1;
                handleError(errorResponse);
            }
        } catch (JSONException e) {
            // Parse failures and any other exception become a CODE_32603 error with a fixed
            // message, sent through handleError without JSON.
            errorResponse.code = ApiError.CODE_32603;
            errorResponse.message = "Something went wrong, please try again later.";
            handleError(errorResponse);
            e.printStackTrace();
        } catch (Exception e) {
            errorResponse.code = ApiError.CODE_32603;
            errorResponse.message = "Something went wrong, please try again later.";
            handleError(errorResponse);
            e.printStackTrace();
        }
    }

    /**
     * Handles an error that came without a JSON response.
     */
    public void handleError(ApiError error) {
        handleErrorResponse(error, null);
    }

    /**
     * Chooses what a failure does by its code. CODE_32001 logs out, CODE_99999 opens the
     * maintenance screen, and -32027 and -32028 open the API-limit screen. Every other code goes
     * to listeners: with JSON, to the one registered under the message id; without JSON and no
     * listener selected, to every pending listener, after which all pending state is cleared.
     */
    public void handleErrorResponse(ApiError error, JSONObject json) {
        if (json != null) {
            try {
                requestId = json.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            currentListener = requestListeners.get(requestId);
            Logger.logWithCode(tag, "onError : " + requestId + "," + (currentListener != null ? currentListener.getClass().toString() : "null"), 1);
        }
        try {
            if (error.code.intValue() == ApiError.CODE_32001) {
                SessionManager.logout(context, error);
            } else if (error.code.intValue() == ApiError.CODE_99999) {
                ActivityLauncher.launchMaintenanceScreen(context);
            } else if (error.code.intValue() != -32028 &&
                    error.code.intValue() != -32027) {
                if (currentListener != null) {
                    new ResponseTask(currentListener, 2).execute(error);
                } else if (json == null) {
                    // no request id known: pass the error to every waiting listener
                    for (String key : requestListeners.keySet()) {
                        currentListener = requestListeners.get(key);
                        new ResponseTask(currentListener, 2).execute(error);
                    }
                    // After the broadcast, pending listeners, their timers and SocketManager's
                    // requests are emptied so nothing is left waiting.
                    requestListeners.clear();
                    cancelTimers();
                    SocketManager socketManager = new SocketManager();
                    socketManager.clearRequests();
                }

                currentListener = null;
                // Id -1 never has a stored listener or timer, so this cleanup is skipped for it.
                if (!requestId.equals("-1")) {
                    requestListeners.remove(requestId);
                    if (timers.containsKey(requestId)) {
                        timers.get(requestId).cancel();
                        timers.remove(requestId);
                    }
                }
            } else {
                SocketManager.ServerRequest request = new SocketManager().getRequest(requestId);
                if (error.code.intValue() == -32027) {
                    // -32027 also sets the API-limit lock (the flag named serverTimeSynced) before the
                    // limit screen opens.
                    WBApplication.getInstance().setServerTimeSynced(true);
                }
                // Server "witty" picks that screen; any other name falls back to "whereis".
                if (request.getWhich().equals("witty"))
                    ActivityLauncher.launchApiLimitExceeded(context, error.code.intValue(), error.captcha,"witty");
                else
                    ActivityLauncher.launchApiLimitExceeded(context, error.code.intValue(), error.captcha,"whereis");

            }

            // This runs for every handled code, so the request leaves SocketManager even after a
            // logout or a screen launch.
            SocketManager socketManager = new SocketManager();
            socketManager.removeRequest(requestId);
        } catch (NullPointerException nPointerException) {
            ErrorLogger.logNpe(nPointerException, tag);
        }
    } // end handleErrorResponse

    /**
     * Pushes (id -1 while WebSocketFlags is enabled) go out by top-level key, each key checked on
     * its own so one message can reach several listeners. Replies go to the listener under their
     * id, which is then removed with its timer. With the flag off, a push takes the reply path and
     * reaches only a listener registered under id -1.
     */
    public void handleResponse(R response) {
        try {
            JSONObject json = (JSONObject) response;
            requestId = json.getString("id");
            if (WebSocketFlags.getEnabled() && requestId.equals("-1")) {
                Logger.logJson(tag, json);
                // live_view pushes are delivered only when matchesLiveView accepts them, and the
                // whole message is passed; the later keys pass only their own value.
                if (json.has("live_view")) {
                    currentListener = pushListeners.get("live_view");
                    if (currentListener != null && matchesLiveView((JSONObject) response)) {
                        new ResponseTask(currentListener, 1).execute(response);
                    }
                }
                if (json.has("elevation")) {
                    currentListener = pushListeners.get("elevation");
                    if (currentListener != null) {
                        new ResponseTask(currentListener, 1).execute(response);
                    }
                }
                // One search_summary_count value goes to both the work and the event listener,
                // whichever are registered.
                if (json.has("search_summary_count")) {
                    // For work
                    searchWorkListener = pushListeners.get("search_summary_count_work");
                    if (searchWorkListener != null) {
                        new ResponseTask(searchWorkListener, 1).execute(json.get("search_summary_count"));
                    }

                    // For event
                    searchEventListener = pushListeners.get("search_summary_count_event");
                    if (searchEventListener != null) {
                        new ResponseTask(searchEventListener, 1).execute(json.get("search_summary_count"));
                    }
                }
                if (json.has("user_summary_counts")) {
                    currentListener = pushListeners.get("user_summary_counts");
                    if (currentListener != null) {
                        new ResponseTask(currentListener, 1).execute(json.get("user_summary_counts"));
                    }
                }
                if (json.has("muted_status")) {
                    currentListener = pushListeners.get("muted_status");
                    mutedWhatsnewListener = pushListeners.get("muted_status_for_whatsnew");
                    if(currentListener != null){
                        new ResponseTask(currentListener, 1).execute(json.get("muted_status"));
                    } if(mutedWhatsnewListener != null){
                        new ResponseTask(mutedWhatsnewListener, 1).execute(json.get("muted_status"));
                    }
                }
                // Cleared so a later error without JSON does not deliver to a push listener.
                currentListener = null;
            } else {
                currentListener = requestListeners.get(requestId);

                Logger.logJson(tag, json);
                if (currentListener != null) {
                    new ResponseTask(currentListener, 1).execute(response);
                }
                currentListener = null;
                if (!requestId.equals("-1")) {
                    requestListeners.remove(requestId);
                    if (timers.containsKey(requestId)) {
                        timers.get(requestId).cancel();
                        timers.remove(requestId);
                    }
                }
            }
        } catch (JSONException jsonException) {
            // A missing id leaves requestId from the previous message, and that earlier id is the
            // one removed from SocketManager below.
            jsonException.printStackTrace();
        }
        SocketManager socketManager = new SocketManager();
        socketManager.removeRequest(requestId);
    }// end handleResponse

    /**
     * This context is used for logout and for opening the maintenance and API-limit screens; it
     * stays null until set.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * This method determines whether the message is to be handled,
     * based on the result of extractParentUid, which is the parentUid value from the JSON.
     * If the parentUid is empty, message is to be handled.
     * If the parentUid equals to liveViewTaskUid, which is the UID value of the task being shown,
     * message also is to be handled.
     * Else, message is to be ignored.
     * @param response will be the response received on push
     * @return boolean value indicating whether message is to be handled or not
     */
    public boolean matchesLiveView(JSONObject response) {

        boolean result;
        JSONObject pushDetails = response.optJSONObject("live_view");

        JSONObject details = pushDetails.optJSONObject("details");

        if (details != null) {
            String action = "";
            // Only the first action key present is used, checked in the order message_add,
            // subtask_add, task_edit; with none of them, parentUid stays empty and the push is
            // accepted.
            if (details.has("message_add"))
                action = "message_add";
            else if (details.has("subtask_add"))
                action = "subtask_add";
            else if (details.has("task_edit"))
                action = "task_edit";

            String parentUid = "";

            if (!action.equals("")) {
                JSONObject pushData = details.optJSONObject(action);
                if (pushData != null) {
                    parentUid = extractParentUid(pushData, action);
                }
            }
            // Example: with liveViewTaskUid "T1", a subtask_add whose first subtask has parent_uid
            // "T1" passes, "T2" is ignored, and one with no parent_uid passes.
            if (parentUid.equals("")) {
                result = true;
            } else {
                Log.w("pushissue", "result of match : " + parentUid.equals(liveViewTaskUid));
                result = parentUid.equals(liveViewTaskUid);
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     *
     * @param pushData is the JSONObject containing the response received on push
     * @param action is the key of the push action, i.e, message_add, subtask_add or task_edit
     * @return the uid of the task to which the action was performed on
     */

    public String extractParentUid(JSONObject pushData, String action){
        // The first entry is read as key "0" of an object, not index 0 of an array, so an array
        // under comment_list or subtask_list yields "". An unknown action or any missing level
        // also gives "", which matchesLiveView accepts.
        String parentUid = "";
        if(action.equals("message_add")){
            JSONObject taskObj = pushData.optJSONObject("task");
            if(taskObj != null){
                JSONObject commentListObj = taskObj.optJSONObject("comment_list");
                if(commentListObj != null){
                    JSONObject commentObj = commentListObj.optJSONObject("0");
                    if(commentObj != null){
                        parentUid = commentObj.optString("parent_uid");
                    }
                }
            }
        }
        else if(action.equals("subtask_add") || action.equals("task_edit")){
            JSONObject subTaskListObj = pushData.optJSONObject("subtask_list");
            if(subTaskListObj != null){
                JSONObject subTaskObj = subTaskListObj.optJSONObject("0");
                if(subTaskObj != null){
                    parentUid = subTaskObj.optString("parent_uid");
                }
            }
        }
        return parentUid;
    }
} // end class WebSocketCallback
