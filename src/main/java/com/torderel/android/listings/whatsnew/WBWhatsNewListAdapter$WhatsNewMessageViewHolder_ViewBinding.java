/*
 * Finds each view of a row layout by resource id and stores it in the matching field of a
 * WBWhatsNewListAdapter.WhatsNewMessageViewHolder, then clears those fields again in unbind. The
 * constructor does every lookup at once against the source view it is given. unbind may run only
 * once after that, because it drops its reference to the holder and throws on a second call.
 */
package com.torderel.android.listings.whatsnew;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;
import com.torderel.android.ui.view.ThumbnailImageView;

public class WBWhatsNewListAdapter$WhatsNewMessageViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields get filled; unbind sets this to null, and that is how a repeated unbind is
   * detected.
   */
  private WBWhatsNewListAdapter.WhatsNewMessageViewHolder target;

  public WBWhatsNewListAdapter$WhatsNewMessageViewHolder_ViewBinding(
      WBWhatsNewListAdapter.WhatsNewMessageViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the quoted field, when the id is missing under source
    // or the view has the wrong class, so a layout that lacks any of these ids fails here at
    // binding time rather than later.
    target.tvReader = Utils.findRequiredViewAsType(source, R.id.wb_action_txt_team_name, "field 'tvReader'", TextView.class);
    target.tvParentSubject = Utils.findRequiredViewAsType(source, R.id.wb_action_txt_parent_subject, "field 'tvParentSubject'", TextView.class);
    target.row2TextView = Utils.findRequiredViewAsType(source, R.id.wb_action_summary, "field 'row2TextView'", TextView.class);
    target.tvDoerStatus = Utils.findRequiredViewAsType(source, R.id.wb_action_tv_doer_work_status, "field 'tvDoerStatus'", TextView.class);
    target.tvTextDateWhen = Utils.findRequiredViewAsType(source, R.id.wb_action_txt_date, "field 'tvTextDateWhen'", TextView.class);
    target.tvImportanceRow2 = Utils.findRequiredViewAsType(source, R.id.wb_action_tv_importance_row_2, "field 'tvImportanceRow2'", TextView.class);
    target.tvUnreadCountRow1 = Utils.findRequiredViewAsType(source, R.id.wb_action_tv_unread_count_row_1, "field 'tvUnreadCountRow1'", TextView.class);
    target.tvImportanceRow1 = Utils.findRequiredViewAsType(source, R.id.wb_action_tv_importance_row_1, "field 'tvImportanceRow1'", TextView.class);
    target.row1TextView = Utils.findRequiredViewAsType(source, R.id.wb_action_txt_insertion, "field 'row1TextView'", TextView.class);
    target.tvHierarchyParent = Utils.findRequiredViewAsType(source, R.id.tv_wb_task_heirarchy_parent, "field 'tvHierarchyParent'", TextView.class);
    target.tvHierarchyChild = Utils.findRequiredViewAsType(source, R.id.tv_wb_task_heirarchy_child, "field 'tvHierarchyChild'", TextView.class);
    target.imgDoerStatus = Utils.findRequiredViewAsType(source, R.id.wb_action_iv_doer_work_status, "field 'imgDoerStatus'", ImageView.class);
    target.posterThumbnail = Utils.findRequiredViewAsType(source, R.id.wb_action_img_profile, "field 'posterThumbnail'", ThumbnailImageView.class);
    // These three are bound as plain View with no class check, so any kind of view with these ids
    // is accepted.
    target.cv = Utils.findRequiredView(source, R.id.rl_base_layout, "field 'cv'");
    target.workStatus = Utils.findRequiredView(source, R.id.rl_work_status, "field 'workStatus'");
    target.summary = Utils.findRequiredView(source, R.id.layout_summary, "field 'summary'");
  }

  @Override
  public void unbind() {
    // Read into a local first so that the holder's fields can still be cleared after the member is
    // nulled.
    WBWhatsNewListAdapter.WhatsNewMessageViewHolder target = this.target;
    // A null target means unbind already ran, so a second call fails loudly instead of doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every view field stops the holder from keeping the row's views reachable after
    // unbind.
    target.tvReader = null;
    target.tvParentSubject = null;
    target.row2TextView = null;
    target.tvDoerStatus = null;
    target.tvTextDateWhen = null;
    target.tvImportanceRow2 = null;
    target.tvUnreadCountRow1 = null;
    target.tvImportanceRow1 = null;
    target.row1TextView = null;
    target.tvHierarchyParent = null;
    target.tvHierarchyChild = null;
    target.imgDoerStatus = null;
    target.posterThumbnail = null;
    target.cv = null;
    target.workStatus = null;
    target.summary = null;
  }
}
