/*
 * Looks up the views of a SelectUsersFragment under a given root view, stores each in the matching
 * fragment field, and later sets those fields back to null. The constructor resolves every field
 * by layout id through Utils, and a missing id or a view of the wrong class stops construction
 * with an exception that names the field. The only state kept between the two calls is the target
 * reference, so unbind must follow the constructor and can run once.
 */
package com.torderel.android.ui.fragment;

import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class SelectUsersFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value is what marks the bindings as
   * already cleared.
   */
  private SelectUsersFragment target;

  /**
   * Every id below must exist under source, and lookups run in order, so a failure part way leaves
   * earlier fields assigned and later ones untouched.
   */
  public SelectUsersFragment_ViewBinding(SelectUsersFragment target, View source) {
    this.target = target;

    target.txtTeams = Utils.findRequiredViewAsType(source, R.id.txtTeams, "field 'txtTeams'", TextView.class);
    // The untyped lookup returns a plain View, so the dvd fields accept whatever view class the
    // layout uses for these ids.
    target.dvdAboutTeam = Utils.findRequiredView(source, R.id.dvdAboutTeam, "field 'dvdAboutTeam'");
    target.llTeamList = Utils.findRequiredViewAsType(source, R.id.llTeamList, "field 'llTeamList'", RelativeLayout.class);
    target.lv_teams = Utils.findRequiredViewAsType(source, R.id.lv_teams, "field 'lv_teams'", ListView.class);
    // The field and the id have different names, so renaming either one in the layout or fragment
    // must be matched here.
    target.txtTeamsListEmpty = Utils.findRequiredViewAsType(source, R.id.txtTeamsListEmptyForSelectReader, "field 'txtTeamsListEmpty'", TextView.class);
    target.progressTeams = Utils.findRequiredViewAsType(source, R.id.progressTeams, "field 'progressTeams'", ProgressBar.class);
    target.dvdAllTeams = Utils.findRequiredView(source, R.id.dvdAllTeams, "field 'dvdAllTeams'");
    target.rlSeeAllTeams = Utils.findRequiredViewAsType(source, R.id.rlSeeAllTeams, "field 'rlSeeAllTeams'", RelativeLayout.class);
    target.dvdSeeAllTeams = Utils.findRequiredView(source, R.id.dvdSeeAllTeams, "field 'dvdSeeAllTeams'");
    target.txtTorderelUsers = Utils.findRequiredViewAsType(source, R.id.txtTorderelUsers, "field 'txtTorderelUsers'", TextView.class);
    target.llWittyUsersList = Utils.findRequiredViewAsType(source, R.id.llWittyUsersList, "field 'llWittyUsersList'", RelativeLayout.class);
    // Despite its name, the view under this id must be a LinearLayout, or the typed lookup fails.
    target.srlMemberSelect = Utils.findRequiredViewAsType(source, R.id.srlMemberSelect, "field 'srlMemberSelect'", LinearLayout.class);
    target.nsMemberSelect = Utils.findRequiredViewAsType(source, R.id.nsMemberSelect, "field 'nsMemberSelect'", NestedScrollView.class);
    target.rlTeamMembersMain = Utils.findRequiredViewAsType(source, R.id.rlTeamMembersMain, "field 'rlTeamMembersMain'", RelativeLayout.class);
    target.rlSeeAllWittyUsers = Utils.findRequiredViewAsType(source, R.id.rlSeeAllWittyUsers, "field 'rlSeeAllWittyUsers'", RelativeLayout.class);
    target.lv_wittyUsers = Utils.findRequiredViewAsType(source, R.id.lv_wittyUsers, "field 'lv_wittyUsers'", ListView.class);
    target.txtWittyUsersListEmpty = Utils.findRequiredViewAsType(source, R.id.txtWittyUsersListEmptyForSelectReader, "field 'txtWittyUsersListEmpty'", TextView.class);
    target.progressWittyUsers = Utils.findRequiredViewAsType(source, R.id.progressWittyUsers, "field 'progressWittyUsers'", ProgressBar.class);
    target.dvdWittyUsers = Utils.findRequiredView(source, R.id.dvdWittyUsers, "field 'dvdWittyUsers'");
    target.txtDone = Utils.findRequiredViewAsType(source, R.id.txtDone, "field 'txtDone'", TextView.class);
    target.llTeamMemberNext = Utils.findRequiredViewAsType(source, R.id.llTeamMemberNext, "field 'llTeamMemberNext'", LinearLayout.class);
    target.tv_no_content = Utils.findRequiredViewAsType(source, R.id.tv_no_content, "field 'tv_no_content'", TextView.class);
    // The id is viewretry while the field is retryview, and no class check is made because the
    // lookup is untyped.
    target.retryview = Utils.findRequiredView(source, R.id.viewretry, "field 'retryview'");
  }

  @Override
  public void unbind() {
    SelectUsersFragment target = this.target;
    // A second unbind reaches this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference first means any later unbind call sees null and is rejected before
    // touching the fields.
    this.target = null;

    // Nulling each field drops the fragment's references to the old view tree, and any code
    // reading these fields afterwards gets null until a new binding runs.
    target.txtTeams = null;
    target.dvdAboutTeam = null;
    target.llTeamList = null;
    target.lv_teams = null;
    target.txtTeamsListEmpty = null;
    target.progressTeams = null;
    target.dvdAllTeams = null;
    target.rlSeeAllTeams = null;
    target.dvdSeeAllTeams = null;
    target.txtTorderelUsers = null;
    target.llWittyUsersList = null;
    target.srlMemberSelect = null;
    target.nsMemberSelect = null;
    target.rlTeamMembersMain = null;
    target.rlSeeAllWittyUsers = null;
    target.lv_wittyUsers = null;
    target.txtWittyUsersListEmpty = null;
    target.progressWittyUsers = null;
    target.dvdWittyUsers = null;
    target.txtDone = null;
    target.llTeamMemberNext = null;
    target.tv_no_content = null;
    target.retryview = null;
  }
}
