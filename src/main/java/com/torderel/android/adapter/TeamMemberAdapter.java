/*
 * ListView adapter that turns a list of Rapport members into rows with a name, an optional role
 * line and an avatar. Views are found once per inflated row and kept in a TeamMemberViewHolder
 * stored as the view's tag, then reused when the list recycles that row. The name line shows a
 * localised "you" for the member whose user id equals the current user id; otherwise it shows the
 * full name, whichever single name exists, or nothing. The role line is hidden when the membership
 * status is empty, and a status of "mark_for_delete" replaces it with a fixed message.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.Rapport;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.UtilityFunctions;

import java.util.List;

public class TeamMemberAdapter extends BaseAdapter {

		private final int rowType = 0;
		private final int altRowType = 1;
	    private List<Rapport> members;
	    private Context context;
	    private String statusFilter;
	    private com.android.volley.toolbox.ImageLoader imageLoader;
	    private String currentUserId;
	    
	    private SnackbarHelper avatarLoader;

	    public TeamMemberAdapter(Context context, List<Rapport> members, String currentUserId) {
	        super();
	        this.members = members;
	        this.context = context;
	        this.currentUserId = currentUserId;
	        
	        imageLoader= WBApplication.getInstance().getImageLoader();
	        // Casts the context to Activity, so the adapter must be built with an Activity context
	        // or the constructor throws ClassCastException.
	        avatarLoader = new SnackbarHelper((Activity) context);
	    }

	    @Override
	    public Object getItem(int position) {
	        return members.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // indexOf returns the first equal element, so for distinct members the id equals the
	        // position, but a later duplicate reports the earlier index.
	        return members.indexOf(getItem(position));
	    }

	    @Override
	    public int getCount() {
	        return members.size();
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        TeamMemberViewHolder holder;
	        // A recycled view already carries its holder in the tag set below, so the findViewById
	        // lookups run only once per inflated row.
	        if (convertView != null)
	            holder = (TeamMemberViewHolder) convertView.getTag();
	        else {
	            convertView = inflater.inflate(R.layout.row_team_member, null);
	            holder = new TeamMemberViewHolder();

	            holder.nameView = (TextView) convertView.findViewById(R.id.wb_teamMember_name);
	            holder.roleView = (TextView) convertView.findViewById(R.id.wb_teamMember_role);
	            holder.avatar = (ThumbnailImageView)convertView.findViewById(R.id.wb_teamMember_img_profile);
	            convertView.setTag(holder);
	        }
	        
	        Rapport rapport = (Rapport)getItem(position);
	        
	        // getUserId() must not be null here, since equals is called on it.
	        if (rapport.getUserId().equals(currentUserId)) {
	        	holder.nameView.setText(UtilityFunctions.capitalizeFirst(context.getString(R.string.you)));
	        } else if(!TextUtils.isEmpty(rapport.getFirstName()) && !TextUtils.isEmpty(rapport.getLastName())) {
	        	holder.nameView.setText(rapport.getFirstName()+" "+rapport.getLastName());
	        } else if(!TextUtils.isEmpty(rapport.getFirstName()) || !TextUtils.isEmpty(rapport.getLastName())) {
	        	holder.nameView.setText(!TextUtils.isEmpty(rapport.getFirstName()) ? rapport.getFirstName() : rapport.getLastName());
	        } else {
	        	holder.nameView.setText("");
	        }
	        
	        if (!TextUtils.isEmpty(rapport.getMembershipStatus())) {
	        	holder.roleView.setVisibility(View.VISIBLE);
	        	// Checks getStatus(), not the membership status tested above, and runs only when
	        	// the membership status is non-empty.
	        	if(rapport.getStatus().equals("mark_for_delete")){
	        		holder.roleView.setText(context.getString(R.string.member_marked_delete_message));
	        	}else {
	        		// Underscores become spaces before capitalizeFirst, so "team_admin" becomes
	        		// "team admin" first.
	        		holder.roleView.setText(UtilityFunctions.capitalizeFirst(rapport.getMembershipStatus().replace("_", " ")));
	        	}
	        } else {
	        	holder.roleView.setVisibility(View.GONE);
	        }
	        
	        holder.avatar.loadContactImage(rapport, 0, "_3a");
	        return convertView;
	    }

	    /**
	     * Holds the three row views so getView can skip the lookups for recycled rows.
	     */
	    public static class TeamMemberViewHolder {
	    	ThumbnailImageView avatar;
	    	TextView nameView;
	        TextView roleView;
	    }

		public void setStatusFilter(String status) {
			statusFilter = status;
		}
	}
