/*
 * Loads and saves NotificationSettings through the "witty" endpoint. fetch parses the reply into
 * the object held in game and hands that object to callback. submit sends the given settings and
 * passes the raw reply to jsonCallback. Which of these works depends on the constructor, since
 * each constructor sets only one of the two callbacks.
 */
package com.torderel.android.api.request;

import android.content.Context;

import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.NotificationSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRequest {

	private Context context;
	private ResponseCallback<NotificationSettings, ApiError> callback;
	private ResponseCallback<JSONObject, ApiError> jsonCallback;
	/**
	 * Created only by the first constructor and left unset by the other.
	 */
	private NotificationSettings game;
	
	
	public GameRequest(Context context, ResponseCallback<NotificationSettings, ApiError> callback) {
		this.context = context;
		this.callback = callback;
		game = new NotificationSettings();
	}
	
	// The extra argument only tells this constructor apart from the other one
	public GameRequest(Context context, ResponseCallback<JSONObject, ApiError> callback, Object marker) {
		this.context = context;
		// Only jsonCallback is set, so this form serves submit; fetch needs callback and game,
		// which only the first constructor sets.
		this.jsonCallback = callback;
	}

	
	public void fetch() {
		JSONObject request = ApiRequests.getUserSettings();
		new ApiRequest<JSONObject>(context, request, "witty", new ResponseHandler());
	}
	
	
	public void submit(NotificationSettings settings) {
		// The body is built from the settings passed in, not from game.
		JSONObject request = ApiRequests.saveUserSettings(settings);
		new ApiRequest<JSONObject>(context, request, "witty", new ResultHandler());
	}
	
	
	private class ResultHandler implements ResponseCallback<JSONObject,ApiError> {
		
		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject json) {
			handleJson(json);
		}

		/**
		 * Unlike the fetch path, a JSONException thrown by jsonCallback is only printed and
		 * reaches no error callback.
		 */
		public void handleJson(JSONObject json) {
			
			try {
				jsonCallback.onSuccess(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			
		}
		
		public void handleError(ApiError result) {
			jsonCallback.onError(result);		
		}
		
	}
	
	
	private class ResponseHandler implements ResponseCallback<JSONObject,ApiError> {
		
		@Override
		public void onError(ApiError error) {
			handleError(error);
		}

		@Override
		public void onSuccess(JSONObject json) {
			handleJson(json);
		}

		/**
		 * game is reused, so each fetch parses into the object handed out earlier. A reply that
		 * fails to parse reaches the callback as the JSON error.
		 */
		public void handleJson(JSONObject json) {
			
			try {
				game.parseJson(json);
				callback.onSuccess(game);
			} catch (JSONException e) {
				e.printStackTrace();
				callback.onError(ApiError.fromJsonException(e));
			}
			
			
			
		}
		
		public void handleError(ApiError result) {
			callback.onError(result);		
		}
		
	}
	
}
