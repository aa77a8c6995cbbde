/*
 * A ResponseCallback that ignores both success and error, for callers that need no reply.
 */
package com.torderel.android.api;

public class EmptyResponseCallback implements ResponseCallback {

  @Override
  public void onSuccess(Object object) {
  }

  @Override
  public void onError(Object object) {
  }
}
