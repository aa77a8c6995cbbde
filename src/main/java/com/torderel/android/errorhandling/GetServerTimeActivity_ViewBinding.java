/*
 * Connects the activity's retry button to its field and click handler, and undoes both on unbind.
 * The constructor finds the view under source, casts it to Button and installs a debouncing
 * listener that calls tryToGetServerTime. unbind clears the field, the listener and its own
 * references.
 */
package com.torderel.android.errorhandling;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class GetServerTimeActivity_ViewBinding implements Unbinder {
  private GetServerTimeActivity target;

  private View retryView;

  public GetServerTimeActivity_ViewBinding(final GetServerTimeActivity target, View source) {
    this.target = target;

    View view;
    target.retry = Utils.castView(view = Utils.findRequiredView(source, R.id.b_retry, "field 'retry' and method 'tryToGetServerTime'"), R.id.b_retry, "field 'retry'", Button.class);
    retryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.tryToGetServerTime();
      }
    });
  }

  @Override
  public void unbind() {
    GetServerTimeActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.retry = null;

    retryView.setOnClickListener(null);
    retryView = null;
  }
}
