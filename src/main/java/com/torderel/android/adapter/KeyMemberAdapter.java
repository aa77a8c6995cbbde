/*
 * Binds a list of UserProfile objects to team member rows, one row per profile in list order.
 * getView reuses a recycled row through a ViewHolder kept as the view tag. It fills in the name
 * and role, starts a thumbnail load through the app-wide Volley ImageLoader, and makes the row
 * open that member's profile. The context must be an Activity, because the constructor casts it
 * for the SnackbarHelper.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.model.UserProfile;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.view.SnackbarHelper;

import java.util.List;

public class KeyMemberAdapter extends BaseAdapter {
	/**
	 * Kept as passed in, not copied; getCount, getItem and getItemId all read it directly.
	 */
	private List<UserProfile> teamMembers;
	private Context context;
	private com.android.volley.toolbox.ImageLoader imageLoader;
	private SnackbarHelper notifier;
	
	/**
	 * Per-row cache of child views, stored as the row's tag, plus the row's pending Volley image
	 * request so it can be cancelled when the row is bound to another member.
	 */
	public static class ViewHolder {
		TextView name, role;
		ImageView profileImage;
		com.android.volley.toolbox.ImageLoader.ImageContainer imageRequest;
	}
	
	/**
	 * The context must be an Activity. It is cast for the SnackbarHelper and is also used to
	 * inflate rows and start the profile screen.
	 */
	public KeyMemberAdapter(Context context, final List<UserProfile> teamMembers) {
		super();
		this.teamMembers = teamMembers;
		this.context = context;
		imageLoader = WBApplication.getInstance().getImageLoader();
		notifier = new SnackbarHelper((Activity) context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final UserProfile teamMember = (UserProfile) getItem(position);

		ViewHolder holder;
		// A non-null convertView was built by this method earlier, so its tag already holds a
		// ViewHolder. New rows are inflated without a parent and get a fresh holder.
		if (convertView != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			view = inflater.inflate(R.layout.row_team_member, null);
			holder = new ViewHolder();
			holder.name = (TextView) view.findViewById(R.id.wb_teamMember_name);
			holder.profileImage = (ImageView) view.findViewById(R.id.wb_teamMember_img_profile);
			holder.role = (TextView) view.findViewById(R.id.wb_teamMember_role);
			view.setTag(holder);
		}
		
		// Set on every bind so a recycled row opens the profile of the member it currently shows.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, UserProfileActivity.class);
				intent.putExtra("isFriendProfile", true);
				intent.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
				intent.putExtra("user_alias", teamMember.getAlias());
				context.startActivity(intent);
			}
		});
		
		// The name falls back in steps. First "Ana" and last "Ruiz" give "Ana Ruiz", only last
		// "Ruiz" gives "Ruiz", and neither gives an empty string, which also clears text left on a
		// recycled row.
		if (!TextUtils.isEmpty(teamMember.getFirstName()) && !TextUtils.isEmpty(teamMember.getLastName())) {
			String teamMemberName = teamMember.getFirstName() + " " + teamMember.getLastName();
			holder.name.setText(teamMemberName);
		} else if (!TextUtils.isEmpty(teamMember.getFirstName()) || !TextUtils.isEmpty(teamMember.getLastName())) {
			String teamMemberName = !TextUtils.isEmpty(teamMember.getFirstName()) ? teamMember.getFirstName() : teamMember.getLastName(); 
			holder.name.setText(teamMemberName);
		} else {
			holder.name.setText("");
		}
		
		holder.role.setText(teamMember.getDesignation());
		// Cancel the load still pending for the member this row showed before, so a late response
		// cannot put the old picture on the reused ImageView.
		if (holder.imageRequest != null) {
			holder.imageRequest.cancelRequest();
		}
		// The greyed logo is both the placeholder while loading and the image on error; the
		// returned container is kept for the next cancel.
		holder.imageRequest = imageLoader.get(teamMember.getThumbnailUrl(), com.android.volley.toolbox.ImageLoader.getImageListener(holder.profileImage, R.drawable.wb_logo_greyed, R.drawable.wb_logo_greyed));
		
		return view;
	}
	
	@Override
	public Object getItem(int position) {
		return teamMembers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first equal element, so two equal profiles share the lower index as
		// their id.
		return teamMembers.indexOf(getItem(position));
	}

	@Override
	public int getCount() {
		return teamMembers.size();
	}

}
