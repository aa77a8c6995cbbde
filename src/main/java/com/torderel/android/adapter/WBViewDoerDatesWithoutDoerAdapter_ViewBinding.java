/*
 * Fills the adapter's progressResolution from the progress_resolution integer resource. No views
 * are bound, so unbind has nothing to clear.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;

import com.equiis.collaborator.R;

public class WBViewDoerDatesWithoutDoerAdapter_ViewBinding implements Unbinder {
  @Deprecated
  public WBViewDoerDatesWithoutDoerAdapter_ViewBinding(WBViewDoerDatesWithoutDoerAdapter target, View source) {
    // The View form only supplies its context to the Context constructor.
    this(target, source.getContext());
  }

  public WBViewDoerDatesWithoutDoerAdapter_ViewBinding(WBViewDoerDatesWithoutDoerAdapter target, Context context) {
    Resources res = context.getResources();
    target.progressResolution = res.getInteger(R.integer.progress_resolution);
  }

  @Override
  public void unbind() {

  }
}
