/*
 * Sends one API call as soon as it is constructed: the constructor stores the params, server type
 * and callback, then execute picks a transport. Socket sends go through SocketManager, and HTTP
 * sends go to an ErrorLogger whose listeners deliver the reply to the same callback. A lock flag
 * in WBApplication, which ErrorLogger sets on a -32027 error, makes execute drop non-public calls.
 */
package com.torderel.android.api;

import android.content.Context;
import android.util.Log;

import com.torderel.android.AppSettings;
import com.torderel.android.ServerUrls;
import com.torderel.android.WBApplication;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Logger;

import org.json.JSONObject;

public class ApiRequest<R> {

    private JSONObject params;
    private String serverType;

    private ResponseCallback<R, ApiError> callback;
    private SocketManager socketManager;
    private Context context;

    public ApiRequest(Context context, JSONObject params, String serverType, ResponseCallback<R, ApiError> callback) {
        this.callback = callback;
        this.params = params;
        this.serverType = serverType;
        socketManager = new SocketManager(context);
        this.context = context;
        // Called last, after every field is set, so each ApiRequest sends at most once.
        execute();
    }

    private void execute() {
        // The flag is the API-limit lock that a -32027 reply sets (its getter keeps the name
        // serverTimeSynced). While locked, only the public methods (captcha_validate,
        // team_type_list) go out; other calls return here without their callback.
        if (WBApplication.getInstance().isServerTimeSynced() && !ApiRequests.isPublicMethod(params)) {
            return;
        }

        // useSocket is false only for "witty" and "whereis", so only those two can use the socket,
        // and only while their module is enabled; every other type goes over HTTP.
        boolean useSocket = !(serverType.equals("witty") || serverType.equals("whereis"));

        if (!useSocket && AppSettings.isModuleEnabled(serverType)) {
            
            Logger.logWithCode("API", " from WEB SOCKET", Log.INFO);

            socketManager.sendRequest(params, serverType, callback);
        } else {
            
            Logger.logWithCode("API", " from HTTP", Log.INFO);

            String serverUrl = "";

            // A type containing "://" is used as the URL itself; any other unknown type leaves
            // serverUrl empty.
            if (serverType.contains("://")) {
                serverUrl = serverType;
            } else if (serverType.equals("whereis")) {
                serverUrl = ServerUrls.whereisUrls.get(9);
            } else if (serverType.equals("witty")) {
                serverUrl = AppSettings.getWittyUrl();
            }
            Log.i("serverUrl", serverUrl);
            new ErrorLogger<R>(context, serverUrl, callback).createJsonRequest(params);
        }
    }

}
