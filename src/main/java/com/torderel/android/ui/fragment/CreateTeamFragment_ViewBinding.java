/*
 * Binds the twelve layout views of the team review screen into CreateTeamFragment's fields and
 * releases them on unbind. The constructor looks up each view by id in the inflated source,
 * requiring it to exist and to have the declared type. unbind nulls the same twelve fields so the
 * fragment keeps no views once its view is gone.
 */
package com.torderel.android.ui.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class CreateTeamFragment_ViewBinding implements Unbinder {
  private CreateTeamFragment target;

  /**
   * Every lookup must succeed or construction throws, so all twelve fields are non-null
   * afterwards.
   */
  public CreateTeamFragment_ViewBinding(CreateTeamFragment target, View source) {
    this.target = target;

    target.llChangeTeamName = Utils.findRequiredViewAsType(source, R.id.llChangeTeamName, "field 'llChangeTeamName'", LinearLayout.class);
    target.txtChangeTeamName = Utils.findRequiredViewAsType(source, R.id.txtChangeTeamName, "field 'txtChangeTeamName'", TextView.class);
    target.txtTeamName = Utils.findRequiredViewAsType(source, R.id.txtTeamName, "field 'txtTeamName'", TextView.class);
    target.llChangeTeamType = Utils.findRequiredViewAsType(source, R.id.llChangeTeamType, "field 'llChangeTeamType'", LinearLayout.class);
    target.txtChangeTeamType = Utils.findRequiredViewAsType(source, R.id.txtChangeTeamType, "field 'txtChangeTeamType'", TextView.class);
    target.llAddMember = Utils.findRequiredViewAsType(source, R.id.llAddMember, "field 'llAddMember'", LinearLayout.class);
    target.txtTeamType = Utils.findRequiredViewAsType(source, R.id.txtTeamType, "field 'txtTeamType'", TextView.class);
    target.txtMemberCount = Utils.findRequiredViewAsType(source, R.id.txtMemberCount, "field 'txtMemberCount'", TextView.class);
    target.txtAddMember = Utils.findRequiredViewAsType(source, R.id.txtAddMember, "field 'txtAddMember'", TextView.class);
    // The view id lvMemmbers maps onto the field lvMembers; the quoted text only names the field
    // in the error raised if the lookup fails.
    target.lvMembers = Utils.findRequiredViewAsType(source, R.id.lvMemmbers, "field 'lvMembers'", ListView.class);
    target.btnCancelCreateTeam = Utils.findRequiredViewAsType(source, R.id.btnCancelCreateTeam, "field 'btnCancelCreateTeam'", Button.class);
    target.btnCreateTeam = Utils.findRequiredViewAsType(source, R.id.btnCreateTeam, "field 'btnCreateTeam'", Button.class);
  }

  @Override
  public void unbind() {
    CreateTeamFragment target = this.target;
    // The target is cleared first, so a second unbind call finds null and throws instead of
    // clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llChangeTeamName = null;
    target.txtChangeTeamName = null;
    target.txtTeamName = null;
    target.llChangeTeamType = null;
    target.txtChangeTeamType = null;
    target.llAddMember = null;
    target.txtTeamType = null;
    target.txtMemberCount = null;
    target.txtAddMember = null;
    target.lvMembers = null;
    target.btnCancelCreateTeam = null;
    target.btnCreateTeam = null;
  }
}
