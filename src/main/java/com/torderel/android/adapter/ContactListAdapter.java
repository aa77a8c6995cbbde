/*
 * Binds a list of Contact items into row_add_teammember rows for a ListView. The MemberSource
 * chosen at construction decides whether the list is read as teams or as people (rapports), and it
 * also decides how each row is filled. getCount and getItem read whichever list the constructor
 * stored, and getView uses them to set the name, thumbnail, admin marker and checkbox. Checkbox
 * state is recomputed on every bind: people rows are checked by user id against selectedMembers,
 * and team rows by alias2 against currentMember. Callers change selection through the
 * selectedMembers list and then refresh the list. The delete icon carries a confirmation dialog
 * that removes people rows from the backing list and triggers a redraw.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.model.Contact;
import com.torderel.android.model.WBTeam;
import com.torderel.android.model.Rapport;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

public class ContactListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing list when sourceType is TEAMS; stays null otherwise.
     */
    private ArrayList<Contact> teams;
    /**
     * Backing list for every other sourceType value; null when TEAMS is chosen.
     */
    private ArrayList<Contact> rapports;
    private boolean editable;
    private boolean checkVisible;
    /**
     * Contacts whose user ids mark people rows as checked. It is created empty only when
     * trackSelectedMembers is true, and otherwise stays null until setSelectedMembers supplies
     * one. containsMember needs it to be non-null.
     */
    private ArrayList<Contact> selectedMembers;
    /**
     * Team contact whose alias2 decides which team row is checked. It is a fresh Contact when
     * tracking is on and null otherwise, and isCurrentMember accepts both.
     */
    private Contact currentMember;
    private MemberSource sourceType;
    /**
     * Holder of the row being bound, reassigned on every getView call; its value only matters
     * within that call.
     */
    private MemberPickerAdapter.TeamMemberViewHolder rowHolder;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private boolean smallImages;

    /**
     * Chooses which backing list is used and which binding branch getView takes.
     */
    public enum MemberSource {
        RAPPORTS(1),
        TEAMS(2);

        private final int code;

        MemberSource(int code) {
            this.code = code;
        }
    }

    /**
     * The list is kept by reference, so later changes to it show up once the list is redrawn. Any
     * sourceType other than TEAMS, including null, stores it as rapports.
     */
    public ContactListAdapter(Context context, ArrayList<Contact> list, MemberSource sourceType, boolean editable,
                              boolean checkVisible, boolean trackSelectedMembers, boolean smallImages) {
        super();
        this.context = context;
        this.sourceType = sourceType;
        this.editable = editable;
        this.checkVisible = checkVisible;
        this.smallImages = smallImages;
        // With trackSelectedMembers false both fields stay null, so a selectedMembers list must be
        // supplied before people rows are bound.
        if (trackSelectedMembers) {
            this.selectedMembers = new ArrayList<Contact>();
            this.currentMember = new Contact();
        }
        if (sourceType == MemberSource.TEAMS) {
            this.teams = list;
        } else {
            this.rapports = list;
        }

        this.imageLoader = WBApplication.getInstance().getImageLoader();
    }

    @Override
    public int getCount() {
        // A null sourceType falls through to 0, so no rows are requested.
        if (sourceType == MemberSource.RAPPORTS) {
            return rapports.size();
        } else if (sourceType == MemberSource.TEAMS) {
            return teams.size();
        } else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        if (sourceType == MemberSource.RAPPORTS) {
            return rapports.get(position);
        } else if (sourceType == MemberSource.TEAMS) {
            return teams.get(position);
        } else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id of -1, so rows are told apart only by position.
        return -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row has its child views looked up once and stored as the view's tag, and
        // recycled rows reuse that holder instead of searching again.
        if (v == null) {
            v = inflater.inflate(R.layout.row_add_teammember, null);
            rowHolder = new MemberPickerAdapter.TeamMemberViewHolder();
            rowHolder.thumbnail = (ThumbnailImageView) v.findViewById(R.id.wb_teamMember_img_profile);
            rowHolder.checkBox = (CheckBox) v.findViewById(R.id.chkCheckMember);
            rowHolder.nameView = (TextView) v.findViewById(R.id.wb_teamMember_name);
            rowHolder.adminIcon = (ImageView) v.findViewById(R.id.imgAdmin);
            rowHolder.deleteIcon = (ImageView) v.findViewById(R.id.imgDelete);

            v.setTag(rowHolder);
        } else {
            rowHolder = (MemberPickerAdapter.TeamMemberViewHolder) v.getTag();
        }

        if (smallImages) {
            // getDimension returns pixels as a float and the cast drops the fraction, e.g. 40.5
            // becomes 40.
            int imageSize = (int) context.getResources().getDimension(R.dimen.lv_profile_pic_small);
            rowHolder.thumbnail.setLayoutSize(imageSize, imageSize);
        }
        if (!editable) {
            rowHolder.adminIcon.setVisibility(View.GONE);
            rowHolder.deleteIcon.setVisibility(View.GONE);
        } else {
            // In editable mode the item is cast to Rapport for isMarked and getUserId, so the list
            // must hold Rapport instances here. A marked row shows the creator icon when its user
            // id equals the signed-in user's, and the admin icon for anyone else.
            if (((Rapport) this.getItem(position)).isMarked()) {
                rowHolder.adminIcon.setVisibility(View.VISIBLE);
                if (AppSettings.getCurrentUser().getUserId().equals(((Rapport) this.getItem(position)).getUserId())) {
                    rowHolder.adminIcon.setImageResource(R.drawable.ic_team_creator);
                } else {
                    rowHolder.adminIcon.setImageResource(R.drawable.ic_admin);
                }
            } else {
                rowHolder.adminIcon.setVisibility(View.GONE);
            }

            // Both branches hide the delete icon; only the current user's own row also forces the
            // name view visible.
            if (UtilityFunctions.isCurrentUserName(((Rapport) this.getItem(position)).getUserId())) {
                rowHolder.deleteIcon.setVisibility(View.GONE);
                rowHolder.nameView.setVisibility(View.VISIBLE);
            } else {
                rowHolder.deleteIcon.setVisibility(View.GONE);
            }
        }

        if (checkVisible) {
            rowHolder.checkBox.setVisibility(View.VISIBLE);
        } else {
            rowHolder.checkBox.setVisibility(View.GONE);
        }
        // Team rows load the thumbnail through a WBTeam that carries only the row's thumbnail URL.
        // Their checkbox is ticked when alias2 matches currentMember.
        if (sourceType == MemberSource.TEAMS) {
            Contact team = (Contact) this.getItem(position);
            if (!TextUtils.isEmpty(team.getFirstName())) {
                rowHolder.nameView.setText(team.getFirstName());
            }
            rowHolder.thumbnail.setVisibility(View.VISIBLE);
            WBTeam teamObj = new WBTeam();
            teamObj.setThumbnailUrl(team.getThumbnailUrl());
            rowHolder.thumbnail.loadTeamImage(teamObj, context);
            rowHolder.thumbnail.setBorderColor(Color.WHITE);
            if (isCurrentMember(team.getAlias2())) {
                // The flag is written back onto the Contact so the item itself mirrors what the
                // checkbox shows.
                team.setSelected(true);
                rowHolder.checkBox.setChecked(true);
            } else {
                team.setSelected(false);
                rowHolder.checkBox.setChecked(false);
            }
        } else if (sourceType == MemberSource.RAPPORTS) {
            Contact member = (Contact) this.getItem(position);
            // The name is first plus last name when the trimmed first name has text, e.g. "Ann"
            // and "Lee" give "Ann Lee"; a blank first name such as "  " falls back to the alias.
            // getFirstName must not return null here.
            if (!TextUtils.isEmpty(member.getFirstName().trim())) {
                rowHolder.nameView.setText(member.getFirstName() + " " + member.getLastName());
            } else {
                rowHolder.nameView.setText(member.getAlias());
            }

            rowHolder.thumbnail.setVisibility(View.VISIBLE);
            rowHolder.thumbnail.setThumbnailImageForUser(member);
            if (containsMember(member.getUserId())) {
                member.setSelected(true);
                rowHolder.checkBox.setChecked(true);
            } else {
                member.setSelected(false);
                rowHolder.checkBox.setChecked(false);
            }
            // Re-applies the flag just stored, leaving the checkbox as the branch above set it.
            rowHolder.checkBox.setChecked(member.getSelected());
        }

        // With no listener attached and clicks disabled, the checkbox only displays the state
        // computed above.
        rowHolder.checkBox.setOnCheckedChangeListener(null);
        rowHolder.checkBox.setClickable(false);

        // A new listener replaces the previous one on each bind and captures this row's position
        // at bind time.
        rowHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AlertDialog.Builder confirmDialogBuilder = new AlertDialog.
                        Builder(context);
                final Rapport rapport = (Rapport) getItem(position);

                confirmDialogBuilder.setMessage("Do you want to remove " + rapport.getFirstName() + " " + rapport.getLastName() + " as team member ?");
                confirmDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only people rows are removed; in TEAMS mode the dialog just refreshes
                        // the list. notifyDataSetChanged makes the ListView call getCount and
                        // getView again, so the removed row disappears and later rows shift up.
                        if (sourceType == ContactListAdapter.MemberSource.RAPPORTS) {
                            rapports.remove(position);
                        }
                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                confirmDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                confirmDialogBuilder.create().show();
            }
        });

        return v;
    }

    /**
     * Linear scan of selectedMembers that compares user ids exactly, skips entries with empty ids
     * and stops at the first match. For example, ids ["", "u7"] with "u7" return true on the
     * second entry. selectedMembers must be non-null.
     */
    public boolean containsMember(String userId) {
        int i;
        boolean contains = false;

        int addedMembersSize = this.selectedMembers.size();
        for (i = 0; i < addedMembersSize; i++) {
            if (!TextUtils.isEmpty(selectedMembers.get(i).getUserId())) {
                if (selectedMembers.get(i).getUserId().equals(userId)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * True only when currentMember exists, has a non-empty alias2, and that alias2 equals the
     * argument ignoring case, e.g. "Ops" matches "ops". A null argument gives false.
     */
    public boolean isCurrentMember(String alias) {
        boolean isCurrentMember = false;
        if (currentMember != null && !TextUtils.isEmpty(currentMember.getAlias2())) {
            if (currentMember.getAlias2().equalsIgnoreCase(alias)) {
                isCurrentMember = true;
            }
        }
        return isCurrentMember;
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it affect which
     * rows getView checks.
     */
    public ArrayList<Contact> getSelectedMembers() {
        return selectedMembers;
    }

    /**
     * Replaces the list by reference; rows already on screen change only when they are bound
     * again.
     */
    public void setSelectedMembers(ArrayList<Contact> selectedMembers) {
        this.selectedMembers = selectedMembers;
    }
}
