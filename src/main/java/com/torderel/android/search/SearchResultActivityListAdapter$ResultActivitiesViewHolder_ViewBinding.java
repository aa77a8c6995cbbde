/*
 * Binds the six views of a search result activity row to the fields of a
 * ResultActivitiesViewHolder. The constructor resolves each id inside the row view passed as
 * source, and unbind sets the same fields back to null so the holder no longer refers to the row's
 * views.
 */
package com.torderel.android.search;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.ThumbnailImageView;

public class SearchResultActivityListAdapter$ResultActivitiesViewHolder_ViewBinding implements Unbinder {
  private SearchResultActivityListAdapter.ResultActivitiesViewHolder target;

  public SearchResultActivityListAdapter$ResultActivitiesViewHolder_ViewBinding(SearchResultActivityListAdapter.ResultActivitiesViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws an exception naming the field when the row layout lacks the id
    // or holds a view of another type, so the row layout and these ids must change together.
    target.byTitle = Utils.findRequiredViewAsType(source, R.id.tv_result_activities_by_title, "field 'byTitle'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.tv_result_activities_date, "field 'date'", TextView.class);
    target.messageBody = Utils.findRequiredViewAsType(source, R.id.tv_result_activities_message_body, "field 'messageBody'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.tv_result_activities_description, "field 'description'", TextView.class);
    target.reader = Utils.findRequiredViewAsType(source, R.id.tv_result_activities_reader, "field 'reader'", TextView.class);
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.iv_thumbnail, "field 'thumbnail'", ThumbnailImageView.class);
  }

  @Override
  public void unbind() {
    SearchResultActivityListAdapter.ResultActivitiesViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means any later unbind call fails the null check above.
    this.target = null;

    target.byTitle = null;
    target.date = null;
    target.messageBody = null;
    target.description = null;
    target.reader = null;
    target.thumbnail = null;
  }
}
