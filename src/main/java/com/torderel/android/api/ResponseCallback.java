package com.torderel.android.api;

import org.json.JSONException;

/**
 *
 * @param <T1> -
 *            the response returned from cloud
 * @param <T2> -
 *            the error returned in case of error
 */
public interface ResponseCallback<T1, T2> {
  /**
   * May throw JSONException while reading the response.
   */
  void onSuccess(T1 response) throws JSONException;

  void onError(T2 error);
}
