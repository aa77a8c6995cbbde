/*
 * Binds forty-two views of a fragment layout to the fragment's fields and later releases them. The
 * constructor looks each view up in the given root by resource id, storing some as concrete widget
 * types and the rest as plain views. Unbind sets every one of those fields back to null. Between
 * the two calls the instance keeps a reference to the fragment, and that reference also serves as
 * the guard that lets unbind succeed exactly once.
 */
package com.torderel.android.ui.fragment;

import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class AddTeamMembersFragment_ViewBinding implements Unbinder {
    /**
     * Holds the fragment whose fields were filled; it is set in the constructor and cleared in
     * unbind, and a null value here means the bindings are already released.
     */
    private AddTeamMembersFragment target;

    /**
     * Each lookup searches the source hierarchy for the id and, through the ButterKnife helper,
     * fails with an exception whose message names the quoted field if the view is absent or of the
     * wrong type. A layout missing any of these ids therefore stops construction partway, with the
     * earlier fields already assigned.
     */
    public AddTeamMembersFragment_ViewBinding(AddTeamMembersFragment target, View source) {
        this.target = target;
        target.txtTeams = Utils.findRequiredViewAsType(source, R.id.txtTeams, "field 'txtTeams'", TextView.class);
        // Plain findRequiredView does no class check, so this lookup and the others like it return
        // whatever view carries the id, typed only as View.
        target.dvdAboutTeam = Utils.findRequiredView(source, R.id.dvdAboutTeam, "field 'dvdAboutTeam'");
        target.llTeamList = Utils.findRequiredViewAsType(source, R.id.llTeamList, "field 'llTeamList'", LinearLayout.class);
        target.lv_teams = Utils.findRequiredViewAsType(source, R.id.lv_teams, "field 'lv_teams'", ListView.class);
        target.txtTeamsListEmpty = Utils.findRequiredViewAsType(source, R.id.txtTeamsListEmpty, "field 'txtTeamsListEmpty'", TextView.class);
        target.progressTeams = Utils.findRequiredViewAsType(source, R.id.progressTeams, "field 'progressTeams'", ProgressBar.class);
        target.dvdAllTeams = Utils.findRequiredView(source, R.id.dvdAllTeams, "field 'dvdAllTeams'");
        target.rlSeeAllTeams = Utils.findRequiredViewAsType(source, R.id.rlSeeAllTeams, "field 'rlSeeAllTeams'", RelativeLayout.class);
        target.dvdSeeAllTeams = Utils.findRequiredView(source, R.id.dvdSeeAllTeams, "field 'dvdSeeAllTeams'");
        target.txtRapports = Utils.findRequiredViewAsType(source, R.id.txtRapports, "field 'txtRapports'", TextView.class);
        target.dvdAboutReport = Utils.findRequiredView(source, R.id.dvdAboutReport, "field 'dvdAboutReport'");
        target.llRapportList = Utils.findRequiredViewAsType(source, R.id.llRapportList, "field 'llRapportList'", LinearLayout.class);
        target.dvdSeeAllRapports = Utils.findRequiredView(source, R.id.dvdSeeAllRapports, "field 'dvdSeeAllRapports'");
        target.txtTorderelUsers = Utils.findRequiredViewAsType(source, R.id.txtTorderelUsers, "field 'txtTorderelUsers'", TextView.class);
        target.dvdTorderelUsers = Utils.findRequiredView(source, R.id.dvdTorderelUsers, "field 'dvdTorderelUsers'");
        target.llWittyUsersList = Utils.findRequiredViewAsType(source, R.id.llWittyUsersList, "field 'llWittyUsersList'", LinearLayout.class);
        target.dvdSeeAllWittyUsers = Utils.findRequiredView(source, R.id.dvdSeeAllWittyUsers, "field 'dvdSeeAllWittyUsers'");
        target.txtEmails = Utils.findRequiredViewAsType(source, R.id.txtEmails, "field 'txtEmails'", TextView.class);
        target.dvdEmails = Utils.findRequiredView(source, R.id.dvdEmails, "field 'dvdEmails'");
        target.llEmailsList = Utils.findRequiredViewAsType(source, R.id.llEmailsList, "field 'llEmailsList'", LinearLayout.class);
        target.srlMemberSelect = Utils.findRequiredViewAsType(source, R.id.srlMemberSelect, "field 'srlMemberSelect'", SwipeRefreshLayout.class);
        target.nsMemberSelect = Utils.findRequiredViewAsType(source, R.id.nsMemberSelect, "field 'nsMemberSelect'", NestedScrollView.class);
        target.rlTeamMembersMain = Utils.findRequiredViewAsType(source, R.id.rlTeamMembersMain, "field 'rlTeamMembersMain'", RelativeLayout.class);
        target.rlSeeAllRapports = Utils.findRequiredViewAsType(source, R.id.rlSeeAllRapports, "field 'rlSeeAllRapports'", RelativeLayout.class);
        target.rlSeeAllWittyUsers = Utils.findRequiredViewAsType(source, R.id.rlSeeAllWittyUsers, "field 'rlSeeAllWittyUsers'", RelativeLayout.class);
        target.rlSeeAllEmails = Utils.findRequiredViewAsType(source, R.id.rlSeeAllEmails, "field 'rlSeeAllEmails'", RelativeLayout.class);
        target.lv_rapports = Utils.findRequiredViewAsType(source, R.id.lv_rapports, "field 'lv_rapports'", ListView.class);
        target.lv_wittyUsers = Utils.findRequiredViewAsType(source, R.id.lv_wittyUsers, "field 'lv_wittyUsers'", ListView.class);
        target.lv_emails = Utils.findRequiredViewAsType(source, R.id.lv_emails, "field 'lv_emails'", ListView.class);
        target.txtRapportsListEmpty = Utils.findRequiredViewAsType(source, R.id.txtRapportsListEmpty, "field 'txtRapportsListEmpty'", TextView.class);
        target.txtWittyUsersListEmpty = Utils.findRequiredViewAsType(source, R.id.txtWittyUsersListEmpty, "field 'txtWittyUsersListEmpty'", TextView.class);
        target.txtEmailsListEmpty = Utils.findRequiredViewAsType(source, R.id.txtEmailsListEmpty, "field 'txtEmailsListEmpty'", TextView.class);
        // The three progress bars are bound as ProgressBar, so a view with one of these ids but of
        // another class fails here instead of at a later cast.
        target.progressRapports = Utils.findRequiredViewAsType(source, R.id.progressRapports, "field 'progressRapports'", ProgressBar.class);
        target.progressWittyUsers = Utils.findRequiredViewAsType(source, R.id.progressWittyUsers, "field 'progressWittyUsers'", ProgressBar.class);
        target.progressEmails = Utils.findRequiredViewAsType(source, R.id.progressEmails, "field 'progressEmails'", ProgressBar.class);
        target.dvdAllRapports = Utils.findRequiredView(source, R.id.dvdAllRapports, "field 'dvdAllRapports'");
        target.dvdWittyUsers = Utils.findRequiredView(source, R.id.dvdWittyUsers, "field 'dvdWittyUsers'");
        target.dvdEmailUsers = Utils.findRequiredView(source, R.id.dvdEmailUsers, "field 'dvdEmailUsers'");
        target.txtDone = Utils.findRequiredViewAsType(source, R.id.txtDone, "field 'txtDone'", TextView.class);
        target.llTeamMemberNext = Utils.findRequiredViewAsType(source, R.id.llTeamMemberNext, "field 'llTeamMemberNext'", LinearLayout.class);
        target.tv_no_content = Utils.findRequiredViewAsType(source, R.id.tv_no_content, "field 'tv_no_content'", TextView.class);
        // The layout id viewretry differs from the field name retryview, and the quoted
        // description uses the field name, so a failed lookup reports retryview even though the
        // missing id is viewretry.
        target.retryview = Utils.findRequiredView(source, R.id.viewretry, "field 'retryview'");
    }

    /**
     * Must follow the constructor and can succeed only once; nulling the fields means the fragment
     * no longer holds references to these views after unbinding.
     */
    @Override
    public void unbind() {
        // The target is copied to a local first so the field can be cleared before the fragment's
        // own fields are reset through the local.
        AddTeamMembersFragment teamMembersFragment = this.target;
        if (teamMembersFragment == null) {
            // A second unbind call lands here, because the first call nulled target.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        // Each field bound in the constructor is reset here in the same order. A binding added
        // there needs a matching reset here, or the fragment keeps that view after unbind.
        teamMembersFragment.txtTeams = null;
        teamMembersFragment.dvdAboutTeam = null;
        teamMembersFragment.llTeamList = null;
        teamMembersFragment.lv_teams = null;
        teamMembersFragment.txtTeamsListEmpty = null;
        teamMembersFragment.progressTeams = null;
        teamMembersFragment.dvdAllTeams = null;
        teamMembersFragment.rlSeeAllTeams = null;
        teamMembersFragment.dvdSeeAllTeams = null;
        teamMembersFragment.txtRapports = null;
        teamMembersFragment.dvdAboutReport = null;
        teamMembersFragment.llRapportList = null;
        teamMembersFragment.dvdSeeAllRapports = null;
        teamMembersFragment.txtTorderelUsers = null;
        teamMembersFragment.dvdTorderelUsers = null;
        teamMembersFragment.llWittyUsersList = null;
        teamMembersFragment.dvdSeeAllWittyUsers = null;
        teamMembersFragment.txtEmails = null;
        teamMembersFragment.dvdEmails = null;
        teamMembersFragment.llEmailsList = null;
        teamMembersFragment.srlMemberSelect = null;
        teamMembersFragment.nsMemberSelect = null;
        teamMembersFragment.rlTeamMembersMain = null;
        teamMembersFragment.rlSeeAllRapports = null;
        teamMembersFragment.rlSeeAllWittyUsers = null;
        teamMembersFragment.rlSeeAllEmails = null;
        teamMembersFragment.lv_rapports = null;
        teamMembersFragment.lv_wittyUsers = null;
        teamMembersFragment.lv_emails = null;
        teamMembersFragment.txtRapportsListEmpty = null;
        teamMembersFragment.txtWittyUsersListEmpty = null;
        teamMembersFragment.txtEmailsListEmpty = null;
        teamMembersFragment.progressRapports = null;
        teamMembersFragment.progressWittyUsers = null;
        teamMembersFragment.progressEmails = null;
        teamMembersFragment.dvdAllRapports = null;
        teamMembersFragment.dvdWittyUsers = null;
        teamMembersFragment.dvdEmailUsers = null;
        teamMembersFragment.txtDone = null;
        teamMembersFragment.llTeamMemberNext = null;
        teamMembersFragment.tv_no_content = null;
        // Last reset; after this line none of the fields bound in the constructor reference a
        // view.
        teamMembersFragment.retryview = null;
    }
}
