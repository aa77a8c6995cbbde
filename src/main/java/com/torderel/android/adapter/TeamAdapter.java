/*
 * Shows teams in a RecyclerView on top of LoadMoreAdapter. Item rows show the styled name, a
 * readable type, a role line for member roles 1 to 3, and the team image. Footers bind with
 * bindFooterWithHeader when hosted in WBTabAnimationActivity and with bindFooter otherwise. A row
 * tap hands the position and team uid to the TeamListFragment after checking that the position is
 * valid.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.fragment.TeamListFragment;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

public class TeamAdapter extends LoadMoreAdapter {

    private ArrayList<WBTeam> teams;
    private Context context;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    private final TeamListFragment listener;
    private int selectedCount=0;



    /**
     * The team list goes to LoadMoreAdapter and is also kept here for binding and for click
     * lookups.
     */
    public TeamAdapter(Context context, ArrayList<WBTeam> teams, View v, TeamListFragment listener) {
        super(teams,v);
        this.teams = teams;
        this.context = context;
        imageLoader = WBApplication.getInstance().getImageLoader();
        this.listener=listener;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_team_list,parent, false);
        return new TeamViewHolder(v);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {


        if(holder instanceof TeamViewHolder){
            final WBTeam team = teams.get(position);
            TeamViewHolder viewHolder = (TeamViewHolder) holder;

            viewHolder.nameText.setText(team.getStyledName());
            if (!TextUtils.isEmpty(team.getType())) {
                viewHolder.typeText.setVisibility(View.VISIBLE);
                // Underscores become spaces before capitalizeFirst is applied; "project_team", for
                // example, becomes "project team" first.
                viewHolder.typeText.setText(UtilityFunctions.capitalizeFirst(team.getType().replace("_", " ")));
            } else {
                viewHolder.typeText.setVisibility(View.GONE);
            }
            // Roles of 0 or below hide the line here. Positive values other than 1, 2 or 3, such
            // as 4, reach the default case and are hidden there.
            if (team.getMemberRole() > 0) {

                viewHolder.roleText.setVisibility(View.VISIBLE);

                switch (team.getMemberRole()) {
                    case 1:
                        viewHolder.roleText.setText("You are the creator");
                        break;
                    case 2:
                        viewHolder.roleText.setText("You are an admin");
                        break;
                    case 3:
                        viewHolder.roleText.setText("You are a member");
                        break;
                    default:
                        viewHolder.roleText.setVisibility(View.GONE);
                        break;
                }
            } else {
                viewHolder.roleText.setVisibility(View.GONE);
            }
            viewHolder.profileImage.loadTeamImage(team,context);
        }
        else if(holder instanceof FooterViewHolder){
            // The context must be an Activity; the footer needs it to find the activity's content
            // root.
            Activity act = (Activity) context;
            FooterViewHolder viewHolder1 = (FooterViewHolder) holder;
            // The content root is passed only to bindFooterWithHeader; bindFooter does not receive
            // it.
            View mainLayout = ((Activity)context).findViewById(android.R.id.content);
            if (act instanceof WBTabAnimationActivity) {

                bindFooterWithHeader(viewHolder1,position,mainLayout);
            }
            else
                bindFooter(viewHolder1,position);
        }

    }

    public class TeamViewHolder extends RecyclerView.ViewHolder {

        TextView nameText,  typeText,roleText;
        ThumbnailImageView profileImage;

        public TeamViewHolder(final View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_row_nav_team);
            typeText = (TextView) itemView.findViewById(R.id.tv_row_nav_team_type);
            roleText = (TextView) itemView.findViewById(R.id.tv_row_nav_member_role);
            profileImage = (ThumbnailImageView) itemView.findViewById(R.id.img_team_profile);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // Returns early for NO_POSITION, which can occur during layout changes or
                    // removals, and for any position past the end of the team list.
                    if (pos == RecyclerView.NO_POSITION || pos >= teams.size()) {
                        return;
                    }
                    listener.openTeamProfile(pos,
                            teams.get(pos).getUid());
                }
            });

        }
    }


}
