package com.torderel.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.model.Rapport;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.UtilityFunctions;

import java.util.List;

/**
 * RecyclerView adapter for a team's paged member list: the rows of TeamMemberAdapter, with the
 * load-more footer of LoadMoreAdapter. Subclasses say how the next page is loaded.
 */
public abstract class PagedTeamMemberAdapter extends LoadMoreAdapter {

    private List<Rapport> members;
    private Context context;
    private String currentUserId;
    private OnMemberClickListener memberClickListener;

    public interface OnMemberClickListener {
        void onItemClick(int position);
    }

    /**
     * header is the view whose height an otherwise empty list's footer takes (see LoadMoreAdapter).
     */
    public PagedTeamMemberAdapter(Context context, List<Rapport> members, String currentUserId, View header) {
        super(members, header);
        this.context = context;
        this.members = members;
        this.currentUserId = currentUserId;
    }

    /**
     * Asks for the next page of members.
     */
    public abstract void loadMore();

    public void setOnMemberClickListener(OnMemberClickListener listener) {
        memberClickListener = listener;
    }

    /**
     * A failed page load turns the footer into its retry button (LoadMoreAdapter's loading flag).
     */
    public void onLoadError() {
        setLoading(true);
    }

    /**
     * The footer's retry button: the error state is cleared and the page is asked for again.
     */
    @Override
    public void onLoadMore() {
        setLoading(false);
        loadMore();
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_team_member, parent, false);
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MemberViewHolder) {
            MemberViewHolder memberHolder = (MemberViewHolder) holder;
            Rapport member = members.get(position);

            // The current user's row shows "You" instead of a name, as in TeamMemberAdapter.
            if (member.getUserId() != null && member.getUserId().equals(currentUserId)) {
                memberHolder.nameView.setText(UtilityFunctions.capitalizeFirst(context.getString(R.string.you)));
            } else if (!TextUtils.isEmpty(member.getFirstName()) && !TextUtils.isEmpty(member.getLastName())) {
                memberHolder.nameView.setText(member.getFirstName() + " " + member.getLastName());
            } else {
                memberHolder.nameView.setText(!TextUtils.isEmpty(member.getFirstName()) ? member.getFirstName()
                        : (member.getLastName() != null ? member.getLastName() : ""));
            }

            if (!TextUtils.isEmpty(member.getMembershipStatus())) {
                memberHolder.roleView.setVisibility(View.VISIBLE);
                if ("mark_for_delete".equals(member.getStatus())) {
                    memberHolder.roleView.setText(context.getString(R.string.member_marked_delete_message));
                } else {
                    memberHolder.roleView.setText(UtilityFunctions.capitalizeFirst(member.getMembershipStatus().replace("_", " ")));
                }
            } else {
                memberHolder.roleView.setVisibility(View.GONE);
            }
            memberHolder.avatar.loadContactImage(member, 0, "_3a");
        } else if (holder instanceof FooterViewHolder) {
            bindFooter((FooterViewHolder) holder, position);
        }
    }

    public class MemberViewHolder extends RecyclerView.ViewHolder {
        ThumbnailImageView avatar;
        TextView nameView;
        TextView roleView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.wb_teamMember_name);
            roleView = (TextView) itemView.findViewById(R.id.wb_teamMember_role);
            avatar = (ThumbnailImageView) itemView.findViewById(R.id.wb_teamMember_img_profile);
            // The position is read at click time, so a recycled row reports the member it shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (memberClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        memberClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }
}
