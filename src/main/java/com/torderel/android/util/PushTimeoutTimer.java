/*
 * Counts down after a request is pushed over the socket, identified by its JSON id. When time runs
 * out, it turns socket push off, broadcasts "socket_push_off", and resends the stored request
 * through ApiRequest before removing it.
 */
package com.torderel.android.util;

import android.content.Intent;
import android.os.CountDownTimer;

import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.SocketManager;
import com.torderel.android.websocket.WebSocketFlags;
import com.torderel.android.model.Logger;

public class PushTimeoutTimer extends CountDownTimer {
	private String jsonId;
	private SocketManager.ServerRequest pushResult;
	private final String tag = this.getClass().toString();

	public PushTimeoutTimer(String jsonId) {
		// Runs 15000 ms with a tick every 1000 ms, so about fifteen ticks are logged before
		// onFinish.
		super(15000, 1000);
		this.jsonId = jsonId;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		Logger.logInfo(tag, "onTick of jsonId : " + jsonId);
	}

	// No push reply in time: switch socket push off and resend the pending request
	@Override
	public void onFinish() {
		Logger.logInfo(tag, "onFinish of jsonId : " + jsonId);
		WebSocketFlags.setEnabled(false);
		AppSettings.setStrictMode(false);
		AppSettings.setOfflineMode(false);
		Intent broadcastIntent = new Intent("socket_push_off");
		broadcastIntent.putExtra("which", "witty");
		WBApplication.getBroadcastManager().sendBroadcast(broadcastIntent);

		SocketManager socketManager = new SocketManager<>();
		// If no request is stored under this id, nothing is resent.
		pushResult = socketManager.getRequest(jsonId);
		if (pushResult != null) {
			// The request is rebuilt from its saved params, which and callback, and is then
			// removed so it is not sent twice.
			new ApiRequest<>(
					WBApplication.getInstance(), pushResult.getParams(),
					pushResult.getWhich(), pushResult.getCallback());
			socketManager.removeRequest(jsonId);
		}
	}
}
