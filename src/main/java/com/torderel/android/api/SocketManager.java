/*
 * Keeps two shared websocket connections, called witty and whereis, opened through
 * AsyncHttpClient's default instance, and sends JSON requests over them. Each request's callback
 * is registered with the shared WebSocketCallback under the request's "id". connect opens a socket
 * and installs a close handler that clears the settings flags, closes both sockets and posts retry
 * runnables on the main looper 10 seconds later; the no-arg constructor builds those runnables and
 * schedules the first attempts. sendRequest stores the request in the static table, opens the
 * chosen socket when it is missing or closed, then writes the JSON. Each time a witty socket
 * opens, setFilterListener sends a server filters request whose FilterListener switches push mode
 * on, or schedules a 30-second retry.
 */
package com.torderel.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.Headers;
import com.koushikdutta.async.http.WebSocket;
import com.torderel.android.AppSettings;
import com.torderel.android.ServerUrls;
import com.torderel.android.WBApplication;
import com.torderel.android.websocket.ResponseTask;
import com.torderel.android.websocket.WebSocketCallback;
import com.torderel.android.websocket.WebSocketFlags;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Logger;
import com.torderel.android.util.UtilityFunctions;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket, request table, retry runnables and flags are static and shared by every instance. The
 * no-arg constructor leaves context null and builds the retry runnables that both constructors'
 * instances post.
 */
public class SocketManager<R>  {

	private static final String TAG = SocketManager.class.getSimpleName();
	private static Headers headers;
	/**
	 * Both sockets are static, so every instance sends over and closes the same connections; each
	 * is null until its first successful open and is replaced on every later open.
	 */
	private static WebSocket wittySocket;
	private static WebSocket whereisSocket;
	private static WebSocketCallback webSocketCallback;
	/**
	 * Keyed by the "id" string of each request's JSON; sendRequest adds entries, removeRequest and
	 * clearRequests take them out.
	 */
	private static Hashtable<String, ServerRequest> requests;
	/**
	 * Most recent request built by sendRequest; it starts as an empty ServerRequest whose id is
	 * null.
	 */
	private static   ServerRequest pendingRequest; 
	private Context context;
	private String currentUrl;
	
	private Handler handler;
	
	/**
	 * Ten seconds, the delay for every retry post made through handler.
	 */
	private final long timeoutMs = 10 * 1000;
	/**
	 * Created once, by the first call of the no-arg constructor; the Context constructor leaves
	 * them null.
	 */
	private static Runnable mWittyRetryRunnable;
	private static Runnable mWhereisRetryRunnable;
	private static Runnable mServerFilterRunnable;
	/**
	 * Set when the no-arg constructor posts a retry and cleared when the runnable runs, so
	 * repeated construction does not stack posts; the reposts in connect's failure and close paths
	 * neither check nor set them.
	 */
	private static boolean mWittyRetryScheduled = false;
	private static boolean mWhereisRetryScheduled = false;
	private static boolean mFilterRetryScheduled = false;
	/**
	 * Starts true, so the retry runnables, sendPushOff and setFilterListener do nothing until
	 * setOffline(false) is called.
	 */
	private static boolean offline = true;
	
	/**
	 * @return the offline
	 */
	public static boolean isOffline() {
		return offline;
	}


	/**
	 * @param offline the offline to set
	 */
	public static void setOffline(boolean offline) {
		// Going offline stops the callback's timers; going online only flips the flag, and
		// reconnection waits for the next retry runnable.
		if (offline && webSocketCallback != null) {
			webSocketCallback.cancelTimers();
		}
		SocketManager.offline = offline;
	}
	
	static {
		// Initialize header  
		headers = new Headers().set("User-Agent", AppSettings.getUserAgent()); 
		// One shared callback instance receives the text messages of both sockets.
		webSocketCallback = WebSocketCallback.getInstance();
		requests = new Hashtable<String,ServerRequest>();
		// Placeholder so pendingRequest is not null before the first sendRequest.
		pendingRequest = new ServerRequest();	
	}
	
	/**
	 * Checks if a given request is present in our hashtable
	 * @param id
	 * @return true if this request is present in the hash table
	 */
	public static boolean hasRequest(String id) {		
		return requests.containsKey(id);
	}
	
	
	/**
	 * Sets only context and handler; it neither builds nor posts the retry runnables, so reposts
	 * made from such an instance rely on a no-arg instance having built them first.
	 */
	public SocketManager (Context context) {
		this.context = context;
		handler = new Handler(Looper.getMainLooper());
		
	}
	
	/**
	 * Closes whereis socket.
	 */
	
	public void closeWhereisSocket() {
		if (whereisSocket != null) {
			// Detaching the string callback first keeps later frames from reaching
			// webSocketCallback; in this class OfflineMode is set true only when a whereis socket
			// opens, so closing it sets the mode back to false.
			whereisSocket.setStringCallback((WebSocket.StringCallback)null);
			whereisSocket.close();
			AppSettings.setOfflineMode(false);
		}
	}
	
	/**
	 * Closes witty socket.
	 */
	
	public void closeWittySocket() {
		if (wittySocket != null) {
			wittySocket.setStringCallback((WebSocket.StringCallback)null);
			wittySocket.close();
			// Closing witty turns off the push flag and StrictMode that the filter success handler
			// set, so the witty retry runnable may reconnect and setFilterListener may send again.
			WebSocketFlags.setEnabled(false);
			AppSettings.setStrictMode(false);
		}
	}
	
	/**
	 * Runs on a fresh instance, so handler is always null here and gets a main-looper Handler; the
	 * static runnables are built only on the first call, and each retry is posted 10 seconds out
	 * unless one is already pending.
	 */
	public SocketManager() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper()); 
		}
		if (mWittyRetryRunnable == null) {
			mWittyRetryRunnable = new Runnable() {  
				@Override
				public void run() {
					// Witty reconnects only while StrictMode is off and the app is online; the
					// flag is cleared either way so a later no-arg construction can schedule
					// again.
					if(!AppSettings.isStrictMode() && !offline){
						connect(1);
					}
					mWittyRetryScheduled = false;
				}
			};
		}
		
		if (mWhereisRetryRunnable == null) {
			mWhereisRetryRunnable = new Runnable() {
				@Override
				public void run() {
					// Whereis reconnects only while OfflineMode is false, which in this class
					// means no whereis socket has opened since the last close or failure.
					if(!AppSettings.isOfflineMode() && !offline){
						connect(2);
					}
					mWhereisRetryScheduled = false;
				}
			};
		}
		
		if (!mWittyRetryScheduled) {
			handler.postDelayed(mWittyRetryRunnable, timeoutMs);
			mWittyRetryScheduled = true;
		}
		if (!mWhereisRetryScheduled) {
			handler.postDelayed(mWhereisRetryRunnable, timeoutMs);
			mWhereisRetryScheduled = true;
		}
		
		// Built here but posted only by FilterListener.handleError.
		if (mServerFilterRunnable == null) {
			mServerFilterRunnable = new Runnable() {
				@Override
				public void run() {
					Logger.logInfo(TAG, "mServerFilterRunnable run()...");
					setFilterListener();
					mFilterRetryScheduled = false;
				}
			};
		}

	}
		
	/**
	 * Null ids are ignored and the id "-1" is never removed.
	 */
	public void removeRequest(String id) {
		if (requests != null && id != null) {
			if (requests.containsKey(id) && !id.equals("-1")) {
				requests.remove(id);
			}	
		}		
	}
	
	public void clearRequests() {
		if (requests != null) {
			requests.clear();
		}
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public ServerRequest getRequest(String key) {
		ServerRequest returnRequest = null;			
		if (requests.containsKey(key)) {
			returnRequest = requests.get(key);				
		}
		return returnRequest;
	}	
	
	/* 
	 * 1 = witty
	 * 2 = whereis
	 */
	public void connect(final int which) {
		Logger.logWithCode(TAG, "init "+ (which == 1 ? "witty" : "whereis"), 4);
		currentUrl = (which == 1) ? AppSettings.getWebsocketUrl() : AppSettings.getWhereisWebsocketUrl();
		
		AsyncHttpClient.getDefaultInstance().websocket(currentUrl, null, new AsyncHttpClient.WebSocketConnectCallback() {
			
			@Override
			public void onCompleted(Exception exception, final WebSocket socket) {
				// On failure the flag of the socket tried is cleared, push off is broadcast, and
				// both retry runnables are moved 10 seconds ahead; removing before posting keeps
				// at most one pending post of each.
				if (exception != null) {
					exception.printStackTrace();
					if (which == 1) {
						Log.e(TAG, "Witty server : Exception opening socket ");
						AppSettings.setStrictMode(false);
					} else if (which == 2) {
						Log.e(TAG, "Whereis server : Exception opening socket ");
						AppSettings.setOfflineMode(false);
					}
					sendPushOff(which);
					
					handler.removeCallbacks(mWittyRetryRunnable);
					handler.postDelayed(mWittyRetryRunnable, timeoutMs);
					handler.removeCallbacks(mWhereisRetryRunnable);
					handler.postDelayed(mWhereisRetryRunnable, timeoutMs);
					
				} else if (socket == null) {
					if (which == 1) {
						AppSettings.setStrictMode(false);
						Log.w(TAG, "Witty server : Server responded null socket ");
					} else if (which == 2) {
						AppSettings.setOfflineMode(false);
						Log.w(TAG, "Whereis server : Server responded null socket ");
					}
					sendPushOff(which);
					
					handler.removeCallbacks(mWittyRetryRunnable);
					handler.postDelayed(mWittyRetryRunnable, timeoutMs);
					handler.removeCallbacks(mWhereisRetryRunnable);
					handler.postDelayed(mWhereisRetryRunnable, timeoutMs);
					
				} else { //has socket
					webSocketCallback.setContext(context);
					if (which == 1) {
						wittySocket = socket;
						wittySocket.setStringCallback(webSocketCallback); 
						// When witty closes, both sockets are closed through closeAll, push off is
						// broadcast for witty, and only the witty retry is rescheduled.
						wittySocket.setClosedCallback(new CompletedCallback() {
							@Override
							public void onCompleted(Exception closeException) {
								Log.e(TAG, "Witty server : Closed");
								AppSettings.setStrictMode(false);
								WebSocketFlags.setEnabled(false);
								wittySocket.setStringCallback((WebSocket.StringCallback)null);
								closeAll();
								// the iterator is not used
								requests.entrySet().iterator();
								sendWittyPushOff();
								
								// retry
								
								handler.removeCallbacks(mWittyRetryRunnable);
								handler.postDelayed(mWittyRetryRunnable, timeoutMs);
							}
						});
						
						// Receivers tell the sockets apart by the "which" extra, "witty" or
						// "whereis".
						Intent intent = new Intent("socket_opened");
						intent.putExtra("which", "witty");
						WBApplication.getBroadcastManager().sendBroadcast(intent);
						
						// The filter request goes through sendRequest, which finds this socket
						// open and writes to it directly.
						setFilterListener();
						
						Log.i(TAG, "Witty server : Connected to " + AppSettings.getWebsocketUrl());
						
					} else if (which == 2) {
						whereisSocket = socket;
						whereisSocket.setStringCallback(webSocketCallback);
						// When whereis closes, closeAll also closes witty, the shared callback
						// gets SERVER_ERROR, and both retries are rescheduled since both sockets
						// are now down.
						whereisSocket.setClosedCallback(new CompletedCallback() {
							@Override
							public void onCompleted(Exception closeException) {
								Log.e(TAG, "Whereis server : Closed");
								AppSettings.setOfflineMode(false);
								whereisSocket.setStringCallback((WebSocket.StringCallback)null);
								closeAll();
								// the iterator is not used
								requests.entrySet().iterator();
								webSocketCallback.handleError(ApiError.SERVER_ERROR);
								sendWittyPushOff();
								
								handler.removeCallbacks(mWhereisRetryRunnable);
								handler.postDelayed(mWhereisRetryRunnable, timeoutMs);
								handler.removeCallbacks(mWittyRetryRunnable);
								handler.postDelayed(mWittyRetryRunnable, timeoutMs);
								
							}
						});
						
						// Marks whereis as open; while this is true the whereis retry runnable
						// does not reconnect.
						AppSettings.setOfflineMode(true);
						Intent intent = new Intent("socket_opened");
						intent.putExtra("which", "whereis");
						WBApplication.getBroadcastManager().sendBroadcast(intent);
						
						Log.i(TAG, "Whereis server : Connected to " + ServerUrls.whereisWebsocketUrls.get(9));
						
					}
				}
			}
		});
	}
	
	private void sendWittyPushOff() {
		sendPushOff(1);
	}
	
	/**
	 * Nothing is broadcast while offline; 1 maps to "witty" and every other value to "whereis".
	 */
	private void sendPushOff(int which) {
		if (!offline) {
			Intent intent = new Intent("socket_push_off");
			intent.putExtra("which", (which == 1) ? "witty" : "whereis");
			WBApplication.getBroadcastManager().sendBroadcast(intent);
		}
	}
	
	/**
	 * Each close is skipped when its socket is null.
	 */
	public void closeAll() {
		closeWittySocket();
		closeWhereisSocket();
	}
	
	/**
	 * which picks the channel, "witty" or "whereis". Any other string still stores the request but
	 * matches neither branch, so nothing is sent and the callback is not called; a null which
	 * throws NullPointerException at the first equals.
	 */
	public void sendRequest(final JSONObject jsonRequest, final String which, final ResponseCallback<R, ApiError> callback) {
		try {
			// If the JSON has no "id", the exception is printed and the earlier pendingRequest is
			// stored again below while the new JSON is still sent; on the first call that earlier
			// id is null, and Hashtable.put then throws NullPointerException.
			pendingRequest = new ServerRequest(this.context, which, jsonRequest, callback, jsonRequest.getString("id"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		requests.put(pendingRequest.getId(), pendingRequest);
		if (which.equals("whereis")) {
			currentUrl = AppSettings.getWhereisWebsocketUrl();
		} else if (which.equals("witty")) { 
			currentUrl = AppSettings.getWebsocketUrl();
		}
		
		Log.i("serverUrl", currentUrl);
		
		if (which.equals("witty")) {
			
			// The request is written only after a new socket opens. If opening fails, its callback
			// hears of it as a server error.
			if(wittySocket == null || !wittySocket.isOpen()){ //no socket or isn't open
				
				AsyncHttpClient.getDefaultInstance().websocket(currentUrl, null, new AsyncHttpClient.WebSocketConnectCallback() {
					
					@Override
					public void onCompleted(Exception exception, WebSocket socket) {
						if (exception != null) {
							exception.printStackTrace();
							AppSettings.setStrictMode(false);
							sendWittyPushOff();
							new ResponseTask(callback, 2).execute(ApiError.SERVER_ERROR);
						} else {
							// Unlike connect, no closed callback is set on a socket opened here,
							// so its closing schedules no retry.
							wittySocket = socket;
							Log.i(TAG, "new Witty");
							wittySocket.send(jsonRequest.toString());
							Logger.logJson(TAG, jsonRequest);
							try {
								webSocketCallback.addListener(callback, jsonRequest.getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							webSocketCallback.setContext(context);
							wittySocket.setStringCallback(webSocketCallback);
							
							Intent intent = new Intent("socket_opened");
							intent.putExtra("which", "witty");
							WBApplication.getBroadcastManager().sendBroadcast(intent);
							
							setFilterListener();	
						}
					}
				});
			} else { //opened, use existing socket 
				// An open socket is written to directly, with no socket_opened broadcast and no
				// filter request.
				wittySocket.send(jsonRequest.toString());  // sending stuff
				Logger.logJson(TAG, jsonRequest);
				try { //add callback handler to queue
					webSocketCallback.addListener(callback, jsonRequest.getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				wittySocket.setStringCallback(webSocketCallback);
			}
		} else if (which.equals("whereis")) {
			if (whereisSocket == null || !whereisSocket.isOpen()) {
				
				AsyncHttpClient.getDefaultInstance().websocket(currentUrl, null,new AsyncHttpClient.WebSocketConnectCallback() {
					
					@Override
					public void onCompleted(Exception exception, final WebSocket socket) {
						if (exception != null) {
							exception.printStackTrace();
							AppSettings.setOfflineMode(false);
							sendPushOff(2);
							// As for witty, a failed open reaches the caller as SERVER_ERROR
							// through ResponseTask.
							new ResponseTask(callback, 2).execute(ApiError.SERVER_ERROR);
						} else {
							whereisSocket = socket;
							Log.i(TAG, "new Whereis");
							whereisSocket.send(jsonRequest.toString());
							Logger.logJson(TAG, jsonRequest);
							try {
								webSocketCallback.addListener(callback, jsonRequest.getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							webSocketCallback.setContext(context);
							whereisSocket.setStringCallback(webSocketCallback);
							// Marks whereis as open, as connect does.
							AppSettings.setOfflineMode(true);
							
							Intent intent = new Intent("socket_opened");
							intent.putExtra("which", "whereis");
							WBApplication.getBroadcastManager().sendBroadcast(intent);
						}

					}
				});

			
			} else {
				whereisSocket.send(jsonRequest.toString());
				Logger.logJson(TAG, jsonRequest);
				try {
					webSocketCallback.addListener(callback, jsonRequest.getString("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				whereisSocket.setStringCallback(webSocketCallback);
			}
				
		}
	 
	}	
	
	/**
	 * Holds one outgoing request; the no-arg constructor leaves every field null.
	 */
	public static  class ServerRequest {
		
		private String which;
		private JSONObject params;
		private ResponseCallback callback;
		private String id;
		private Context context;
		
		
		public ServerRequest() {}
		
		public ServerRequest(Context context, String which, JSONObject params, ResponseCallback callback, String id) {
			this.context = context;
			this.which = which;
			this.callback = callback;
			this.params = params;
			this.id = id;
		}
		
		public String getId() {
			return id;
		}
		
		public String getWhich() {
			return which;
		}
		
		public ResponseCallback getCallback() {
			return callback;
		}
		
		public JSONObject getParams() {
			return params;
		}
		
	}
	
	/**
	 * Sends only while the push flag is off and the app is online; both results of
	 * isPushRegistered send the same saveServerFilters request over witty.
	 */
	public void setFilterListener() {
		if(!WebSocketFlags.getEnabled() && !offline) {
			if(WebSocketCallback.getInstance().isPushRegistered("live_view")) {

				sendRequest(ApiRequests.saveServerFilters(context,
						WebSocketCallback.getInstance().getLiveViewTaskUid()), "witty",
						new FilterListener());

			} else {
				sendRequest(ApiRequests.saveServerFilters(context, WebSocketCallback.getInstance().getLiveViewTaskUid()),
						"witty", new FilterListener());
		
			}
			
		}
	}
	
	/**
	 * Raw ResponseCallback: onError and onSuccess cast their argument, so any other type throws
	 * ClassCastException.
	 */
	public class FilterListener implements ResponseCallback {

		@Override
		public void onError(Object response) {
			handleError((ApiError) response);	
		}

		@Override
		public void onSuccess(Object response) {
			handleSuccess((JSONObject) response);
		}

		public void handleSuccess(JSONObject response) {
			Logger.logInfo(TAG, "onAsyncRequestCompleted setFilterListener");
			Intent intent = new Intent("socket_push_on");
			WBApplication.getBroadcastManager().sendBroadcast(intent);
			// With StrictMode and the push flag on, the witty retry runnable stops reconnecting
			// and setFilterListener stops resending until a close or error turns them off.
			AppSettings.setStrictMode(true);
			WebSocketFlags.setEnabled(true);
		}

		public void handleError(ApiError error) {
			Logger.logInfo(TAG, "onAsyncRequestError setFilterListener");
			sendWittyPushOff();
			WebSocketFlags.setEnabled(false);
			
			// A retry is posted only when none is pending and the SESSION_ID preference is
			// non-empty; when it runs it clears the flag and calls setFilterListener, which checks
			// the push flag and offline state again.
			if (!mFilterRetryScheduled && !UtilityFunctions.getStringPref(WBApplication.getInstance(), "SESSION_ID").equals("")) {
				Logger.logInfo(TAG, "onAsyncRequestError setFilterListener sending runnable");
				// retry in 30s
				handler.postDelayed(mServerFilterRunnable, 30000);
				mFilterRetryScheduled = true;
			}
		}
	}
}
