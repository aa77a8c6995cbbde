/*
 * Binds seven views into TabSelectReaderFragment fields through Butter Knife's Utils and nulls the
 * same fields in unbind. The binding holds the fragment until unbind, which may run only once.
 */
package com.torderel.android.create;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class TabSelectReaderFragment_ViewBinding implements Unbinder {
  private TabSelectReaderFragment target;

  /**
   * source must contain all seven ids with the matching view types; otherwise
   * findRequiredViewAsType throws, and the quoted field name appears in its message.
   */
  public TabSelectReaderFragment_ViewBinding(TabSelectReaderFragment target, View source) {
    this.target = target;

    target.lv_wittyUsers = Utils.findRequiredViewAsType(source, R.id.lv_wittyUsers, "field 'lv_wittyUsers'", ListView.class);
    // The two empty-list TextViews come from ids ending in ForSelectReader, so their ids differ
    // from the field names.
    target.txtWittyUsersListEmpty = Utils.findRequiredViewAsType(source, R.id.txtWittyUsersListEmptyForSelectReader, "field 'txtWittyUsersListEmpty'", TextView.class);
    target.progressWittyUsers = Utils.findRequiredViewAsType(source, R.id.progressWittyUsers, "field 'progressWittyUsers'", ProgressBar.class);
    target.lv_teams = Utils.findRequiredViewAsType(source, R.id.lv_teams, "field 'lv_teams'", ListView.class);
    target.txtTeamsListEmpty = Utils.findRequiredViewAsType(source, R.id.txtTeamsListEmptyForSelectReader, "field 'txtTeamsListEmpty'", TextView.class);
    target.progressTeams = Utils.findRequiredViewAsType(source, R.id.progressTeams, "field 'progressTeams'", ProgressBar.class);
    target.checkForSelectedTeamRapport = Utils.findRequiredViewAsType(source, R.id.checkForSelectedTeamRapport, "field 'checkForSelectedTeamRapport'", CheckBox.class);
  }

  @Override
  public void unbind() {
    TabSelectReaderFragment target = this.target;
    // A second unbind finds target already null and throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are nulled, so a repeat call hits the guard above
    // even if a later step fails.
    this.target = null;

    target.lv_wittyUsers = null;
    target.txtWittyUsersListEmpty = null;
    target.progressWittyUsers = null;
    target.lv_teams = null;
    target.txtTeamsListEmpty = null;
    target.progressTeams = null;
    target.checkForSelectedTeamRapport = null;
  }
}
