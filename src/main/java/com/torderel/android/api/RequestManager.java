/*
 * A process-wide singleton that adds Volley requests to the single queue owned by
 * RequestQueueProvider, so every ErrorLogger request shares it.
 */
package com.torderel.android.api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class RequestManager {

  private static RequestManager instance;
  private static Context context;
  private RequestQueue requestQueue;
  private static final String TAG = RequestManager.class.getSimpleName();

  private RequestManager(Context context) {
    RequestManager.context = context;

    requestQueue = RequestQueueProvider.getInstance(RequestManager.context.getApplicationContext())
        .getRequestQueue();
  }

  /**
   * Only the first caller's context is kept. synchronized stops two threads from each creating a
   * manager.
   */
  public static synchronized RequestManager getInstance(Context context) {
    if (instance == null) {
      instance = new RequestManager(context);
    }
    return instance;
  }

  /**
   * If requestQueue is null, it fetches the reference again from the provider.
   */
  private RequestQueue getQueue() {
    if (requestQueue == null) {
      requestQueue = RequestQueueProvider.getInstance(context.getApplicationContext())
          .getRequestQueue();
    }
    return requestQueue;
  }

  public <T> Request add(Request<T> request) {
    return getQueue().add(request);
  }

}
