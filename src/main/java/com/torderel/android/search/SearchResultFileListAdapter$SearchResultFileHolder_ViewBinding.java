/*
 * Wires the four views of one search-result file row into a SearchResultFileHolder and releases
 * them again. The constructor finds each view by id in the row and stores it in the matching
 * holder field. Utils.findRequiredViewAsType fails, naming the quoted field, if an id is absent or
 * the view has another type. unbind clears those fields and the target, so a second call throws.
 */
package com.torderel.android.search;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.ThumbnailImageView;

public class SearchResultFileListAdapter$SearchResultFileHolder_ViewBinding implements Unbinder {
  private SearchResultFileListAdapter.SearchResultFileHolder target;

  public SearchResultFileListAdapter$SearchResultFileHolder_ViewBinding(SearchResultFileListAdapter.SearchResultFileHolder target,
      View source) {
    this.target = target;

    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_attachment_name, "field 'tvName'", TextView.class);
    target.tvSize = Utils.findRequiredViewAsType(source, R.id.tv_attachment_size, "field 'tvSize'", TextView.class);
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.iv_attachment_img, "field 'ivImage'", ThumbnailImageView.class);
    target.teamName = Utils.findRequiredViewAsType(source, R.id.tv_team_name, "field 'teamName'", TextView.class);
  }

  @Override
  public void unbind() {
    SearchResultFileListAdapter.SearchResultFileHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvSize = null;
    target.ivImage = null;
    target.teamName = null;
  }
}
