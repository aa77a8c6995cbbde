/*
 * Looks up four views in the given root view by resource id and stores them in the fragment's
 * fields, then clears those fields and drops the fragment reference when unbind is called. The
 * constructor must run before unbind, and unbind succeeds only once per instance, because a second
 * call finds the fragment reference null and throws.
 */
package com.torderel.android.ui.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.equiis.collaborator.R;

public class AddNewMembersFragment_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until the first unbind; unbind treats null here as the sign that
     * the bindings were already cleared.
     */
    private AddNewMembersFragment fragment;

    public AddNewMembersFragment_ViewBinding(AddNewMembersFragment newMembersFragment, View source) {
        this.fragment = newMembersFragment;
        newMembersFragment.srlUserList = Utils.findRequiredViewAsType(source, R.id.srlUserList, "field 'srlUserList'", SwipeRefreshLayout.class);
        newMembersFragment.lvUsers = Utils.findRequiredViewAsType(source, R.id.lvUsers, "field 'lvUsers'", ListView.class);
        newMembersFragment.txtUserListEmpty = Utils.findRequiredViewAsType(source, R.id.txtUserListEmpty, "field 'txtUserListEmpty'", TextView.class);
        newMembersFragment.llTeamMembersAdd = Utils.findRequiredViewAsType(source, R.id.llTeamMembersAdd, "field 'llTeamMembersAdd'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        AddNewMembersFragment newMembersFragment = this.fragment;
        if (newMembersFragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.fragment = null;
        newMembersFragment.srlUserList = null;
        newMembersFragment.lvUsers = null;
        newMembersFragment.txtUserListEmpty = null;
        newMembersFragment.llTeamMembersAdd = null;
    }
}
