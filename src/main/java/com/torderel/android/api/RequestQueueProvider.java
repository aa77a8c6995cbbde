/*
 * Lazily creates and starts one Volley RequestQueue with a 50 MB disk cache in the app cache
 * directory and a HurlStack network, shared through a synchronized singleton.
 */
package com.torderel.android.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class RequestQueueProvider {

  private static RequestQueueProvider instance;
  private RequestQueue requestQueue;
  private static Context context;
  
  private RequestQueueProvider(Context context) {
    RequestQueueProvider.context = context;
    requestQueue = getRequestQueue();
  }

  /**
   * Only the first context counts; RequestManager passes its application context.
   */
  public static synchronized RequestQueueProvider getInstance(Context context) {
    if (instance == null) {
      instance = new RequestQueueProvider(context);
    }
    return instance;
  }

  public RequestQueue getRequestQueue() {
    if (requestQueue == null) {
      DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(),
        52428800);
      BasicNetwork network = new BasicNetwork(new HurlStack());
      requestQueue = new RequestQueue(cache, network);
      // The queue is started once, when it is created; nothing in this class stops it.
      requestQueue.start();
    }
    return requestQueue;
  }
}
