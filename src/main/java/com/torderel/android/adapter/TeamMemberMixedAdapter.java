/*
 * Binds SelectableContact items into a ListView that mixes two row layouts. In RAPPORTS mode an
 * item whose selected flag is set is drawn as a header row showing only its first name. Every
 * other item becomes a member row with thumbnail, name, admin and delete icons and a display-only
 * checkbox. getItemViewType picks the layout, getViewTypeCount declares two types so recycled
 * views arrive with the matching layout, and getView fills the holder cached in each view's tag.
 * In TEAMS mode every item is a member row; member rows found in selectedMembers are ticked and
 * tinted, and the delete icon opens a confirmation that removes the person from the backing list.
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
import com.torderel.android.create.SelectableContact;
import com.torderel.android.model.WBTeam;
import com.torderel.android.model.Rapport;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

public class TeamMemberMixedAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing list in TEAMS mode; null otherwise.
     */
    private ArrayList<SelectableContact> teams;
    /**
     * Backing list for any other mode; null in TEAMS mode.
     */
    private ArrayList<SelectableContact> rapports;
    private boolean editable;
    private boolean checkVisible;
    /**
     * User ids in this list decide which people rows are ticked and tinted. It is null unless
     * trackSelectedMembers was true or setSelectedMembers supplied one.
     */
    private ArrayList<SelectableContact> selectedMembers;
    private SelectableContact currentMember;
    private ContactListAdapter.MemberSource sourceType;
    private MemberPickerAdapter.TeamMemberViewHolder rowHolder;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private boolean smallImages;
    /**
     * Like rowHolder, reassigned on every header bind and only meaningful within that call.
     */
    private HeaderHolder headerHolder;

    /**
     * Resolved once in the constructor, so each bind can tint without another resource lookup.
     */
    private int selectedColor;

    public enum ListKind {
        RAPPORTS(1),
        CONTACTS(2);

        private final int code;

        ListKind(int code) {
            this.code = code;
        }
    }

    /**
     * The list is held by reference, and any sourceType other than TEAMS treats it as people rows.
     */
    public TeamMemberMixedAdapter(Context context, ArrayList<SelectableContact> list, ContactListAdapter.MemberSource sourceType, boolean editable,
                                  boolean checkVisible, boolean trackSelectedMembers, boolean smallImages) {
        super();
        this.context = context;
        this.sourceType = sourceType;
        this.editable = editable;
        this.checkVisible = checkVisible;
        this.smallImages = smallImages;

        if (trackSelectedMembers) {
            this.selectedMembers = new ArrayList<SelectableContact>();
            this.currentMember = new SelectableContact();
        }

        if (sourceType == ContactListAdapter.MemberSource.TEAMS) {
            this.teams = list;
        } else {
            this.rapports = list;
        }
        this.imageLoader = WBApplication.getInstance().getImageLoader();
        selectedColor = context.getResources().getColor(R.color.selected_item);
    }

    @Override
    public int getCount() {
        if (sourceType == ContactListAdapter.MemberSource.RAPPORTS) {
            return rapports.size();
        } else if (sourceType == ContactListAdapter.MemberSource.TEAMS) {
            return teams.size();
        } else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        if (sourceType == ContactListAdapter.MemberSource.RAPPORTS) {
            return rapports.get(position);
        } else if (sourceType == ContactListAdapter.MemberSource.TEAMS) {
            return teams.get(position);
        } else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns. The ListView keeps a
        // recycle pool per type, so a convertView passed to getView always has the layout and tag
        // of its own type.
        return 2;
    }

    // Header rows use view type 0, member rows view type 1.
    @Override
    public int getItemViewType(int position) {
        if (sourceType == ContactListAdapter.MemberSource.RAPPORTS) {
            // The selected flag doubles as the header marker here. The member branch of getView
            // also writes this flag from containsMember, so both uses must be kept in step when
            // either changes.
            if (((SelectableContact) this.getItem(position)).isSelected()) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (getItemViewType(position)) {
            case 0:
                if (convertView == null) {
                    v = inflater.inflate(R.layout.row_add_teammember_header, null);
                    headerHolder = new HeaderHolder();
                    headerHolder.nameText = (TextView) v.findViewById(R.id.wb_teamMember_name);
                    v.setTag(headerHolder);
                } else {
                    v = convertView;
                    headerHolder = (HeaderHolder) v.getTag();
                }
                // Header rows show the first name alone, with no thumbnail, checkbox or click
                // handling.
                SelectableContact header = (SelectableContact) this.getItem(position);
                headerHolder.nameText.setText(header.getFirstName());
                break;
            case 1:
                if (convertView == null) {
                    v = inflater.inflate(R.layout.row_add_teammember, null);
                    rowHolder = new MemberPickerAdapter.TeamMemberViewHolder();
                    rowHolder.thumbnail = (ThumbnailImageView) v.findViewById(R.id.wb_teamMember_img_profile);
                    rowHolder.checkBox = (CheckBox) v.findViewById(R.id.chkCheckMember);
                    rowHolder.nameView = (TextView) v.findViewById(R.id.wb_teamMember_name);
                    rowHolder.adminIcon = (ImageView) v.findViewById(R.id.imgAdmin);
                    rowHolder.deleteIcon = (ImageView) v.findViewById(R.id.imgDelete);

                    v.setTag(rowHolder);
                } else {
                    v = convertView;
                    rowHolder = (MemberPickerAdapter.TeamMemberViewHolder) v.getTag();
                }

                if (smallImages) {
                    // getDimension yields pixels as a float and the cast drops the fraction, e.g.
                    // 48.75 becomes 48.
                    int imageSize = (int) context.getResources().getDimension(R.dimen.lv_profile_pic_small);
                    rowHolder.thumbnail.setLayoutSize(imageSize, imageSize);
                }
                if (!editable) {
                    rowHolder.adminIcon.setVisibility(View.GONE);
                    rowHolder.deleteIcon.setVisibility(View.GONE);
                } else {
                    // Editable member rows are cast to Rapport, so the list must hold Rapport
                    // items when editable is true. Marked rows get the creator icon for the
                    // signed-in user's own entry and the admin icon for others.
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
                    // The signed-in user's own row never offers delete, while every other row
                    // shows the icon that opens the removal dialog.
                    if (UtilityFunctions.isCurrentUserName(((Rapport) this.getItem(position)).getUserId())) {
                        rowHolder.deleteIcon.setVisibility(View.GONE);
                        rowHolder.nameView.setVisibility(View.VISIBLE);
                    } else {
                        rowHolder.deleteIcon.setVisibility(View.VISIBLE);
                    }
                }

                if (checkVisible) {
                    rowHolder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    rowHolder.checkBox.setVisibility(View.GONE);
                }
                if (sourceType == ContactListAdapter.MemberSource.TEAMS) {
                    SelectableContact team = (SelectableContact) this.getItem(position);
                    // The name is cleared explicitly when empty, so a recycled row never keeps the
                    // previous team's name.
                    if (!TextUtils.isEmpty(team.getFirstName())) {
                        rowHolder.nameView.setText(team.getFirstName());
                    } else {
                        rowHolder.nameView.setText("");
                    }
                    rowHolder.thumbnail.setVisibility(View.VISIBLE);
                    // The WBTeam is built only to carry the thumbnail URL into loadTeamImage.
                    WBTeam teamObj = new WBTeam();
                    teamObj.setThumbnailUrl(team.getThumbnailUrl());
                    rowHolder.thumbnail.loadTeamImage(teamObj, context);
                    rowHolder.thumbnail.setBorderColor(Color.WHITE);
                    if (isCurrentMember(team.getAlias2())) {
                        team.setSelected(true);
                        rowHolder.checkBox.setChecked(true);
                    } else {
                        team.setSelected(false);
                        rowHolder.checkBox.setChecked(false);
                    }
                } else if (sourceType == ContactListAdapter.MemberSource.RAPPORTS) {
                    SelectableContact member = (SelectableContact) this.getItem(position);
                    // The name is first plus last name when the trimmed first name has text, e.g.
                    // "Ann" and "Lee" show "Ann Lee"; a blank first name shows the alias instead.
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
                        // The background is set in both branches because recycled views keep the
                        // colour of the row they last showed.
                        v.setBackgroundColor(selectedColor);
                    } else {
                        member.setSelected(false);
                        rowHolder.checkBox.setChecked(false);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }
                    // Re-applies the flag just stored, so the checkbox keeps the state set above.
                    rowHolder.checkBox.setChecked(member.getSelected());
                }

                // With no listener and clicks disabled, the checkbox only shows the state computed
                // from selectedMembers.
                rowHolder.checkBox.setOnCheckedChangeListener(null);
                rowHolder.checkBox.setClickable(false);

                // Each bind attaches a fresh listener that captures this row's position and
                // replaces the one from the view's previous row.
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
                                // Removal happens only in RAPPORTS mode. notifyDataSetChanged then
                                // re-queries counts, view types and rows, so later items move up
                                // one position.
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
                break;
        }
        return v;
    }

    /**
     * Only sets the flag; rows already drawn show their checkboxes once they are bound again, for
     * example after notifyDataSetChanged.
     */
    public void enableCheckBoxes() {
        checkVisible = true;
    }

    /**
     * Scans selectedMembers in order, skipping entries with empty user ids and stopping at the
     * first exact match. For example, ids ["", "u7"] with "u7" return true on the second entry.
     * selectedMembers must be non-null.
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
     * True only when currentMember has a non-empty alias2 equal to the argument ignoring case; a
     * null currentMember or a null argument gives false.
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
     * Returns the adapter's own list rather than a copy, so edits through it change which rows are
     * ticked on the next bind.
     */
    public ArrayList<SelectableContact> getSelectedMembers() {
        return selectedMembers;
    }

    /**
     * Replaces the list by reference; visible rows update only when they are bound again.
     */
    public void setSelectedMembers(ArrayList<SelectableContact> selectedMembers) {
        this.selectedMembers = selectedMembers;
    }

    /**
     * Tag cached on header views, so each inflated header looks up its name TextView only once.
     */
    public static class HeaderHolder {
        TextView nameText;
    }
}
