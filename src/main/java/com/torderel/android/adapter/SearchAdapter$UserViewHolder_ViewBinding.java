/*
 * Binds the thumbnail and name views of a search result user row and releases them. The
 * constructor finds each view by its id in the row view and casts it into the holder's field.
 * unbind nulls both fields and may succeed only once.
 */
package com.torderel.android.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.ThumbnailImageView;

public class SearchAdapter$UserViewHolder_ViewBinding implements Unbinder {
  private SearchAdapter.UserViewHolder target;

  public SearchAdapter$UserViewHolder_ViewBinding(SearchAdapter.UserViewHolder target,
      View source) {
    this.target = target;

    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.autocomplete_iv_member_thumb, "field 'thumbnail'", ThumbnailImageView.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.autocomplete_tv_member_name, "field 'name'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchAdapter.UserViewHolder target = this.target;
    // Once the target is cleared, a second unbind call throws an exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.thumbnail = null;
    target.name = null;
  }
}
