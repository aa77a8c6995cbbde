/*
 * Binds a ReadByList of Reviewer entries to rows that show each reviewer's colored label,
 * thumbnail, designation and company. getView reuses recycled rows through a ViewHolder in the
 * view tag. It rewrites every field, visibility and click handler on each bind, so nothing from
 * the row's earlier reviewer stays. Tapping a row opens the reviewer's profile when an alias is
 * present, and flags whether that profile belongs to the current user. Item ids are plain
 * positions.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.model.Reviewer;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.util.UtilityFunctions;

public class ReviewAdapter extends BaseAdapter {
	private final ReadByList reviews;
	private final Context context;
	private final LayoutInflater inflater;
	private final ReadByList originalReviews;
	private com.android.volley.toolbox.ImageLoader imageLoader;
	
	public static class ViewHolder {
		TextView name, designation, company;
		ThumbnailImageView profileImage;
	}
	
	/**
	 * The given list is stored as is, so later changes to it appear once the adapter is notified.
	 */
	public ReviewAdapter(Context context, ReadByList items) {
		this.reviews = items;
		this.context = context;
		originalReviews = items;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = WBApplication.getInstance().getImageLoader();
	}

	@Override
	public int getCount() {
		return reviews.size();
	}

	@Override
	public Object getItem(int position) {
		return reviews.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final Reviewer item = reviews.get(position);
		ViewHolder holder;
		
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			// Inflating against the parent with attachToRoot false gives the row layout params
			// from the list, while attaching it is left to the ListView.
			view = inflater.inflate(R.layout.review_other_item, parent, false);
			
			holder = new ViewHolder();
			holder.profileImage = (ThumbnailImageView) view.findViewById(R.id.wb_appreciator_img_profile);
			holder.name = (TextView) view.findViewById(R.id.wb_appreciator_name);
			holder.designation = (TextView) view.findViewById(R.id.wb_appreciator_designation);
			holder.company = (TextView) view.findViewById(R.id.wb_appreciator_company);

			view.setTag(holder);
		}
		
		// The user's uid serves as the profile alias. isSelf compares user ids with the current
		// user from AppSettings, so the profile screen knows whether it is the viewer's own.
		final String userAlias = item.getUserUid();
		final boolean isSelf = item.getUserId().equals(AppSettings.getCurrentUser().getUserId());
		
		if (!TextUtils.isEmpty(userAlias)) {
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UserProfileActivity.class);
					intent.putExtra("isFriendProfile", !isSelf);
					intent.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
					intent.putExtra("user_alias", userAlias);
					context.startActivity(intent);
				}
			});
		} else {
			// Without an alias, the row must drop any listener left from its previous use and stop
			// being clickable; otherwise a tap would open another reviewer's profile.
			view.setOnClickListener(null);
			view.setClickable(false);
		}
		
		// Set on every bind, so the background is white whatever state the recycled row had.
		view.setBackgroundColor(context.getResources().getColor(R.color.white));
		
		StyledTextBuilder builder = new StyledTextBuilder();
		// The label from getDisplayLabel gets its first letter capitalized and is wrapped in a
		// single ForegroundColorSpan with a fixed color.
		builder.appendSpans(UtilityFunctions.capitalizeFirst(item.getDisplayLabel(context)), new Object[]{new ForegroundColorSpan(0xFF2875A7)});
		
		holder.name.setText(builder);
		holder.profileImage.setThumbnailImageForUser(item.getUser());

		// Designation takes priority over extra info, and the line is hidden when both are empty.
		// Visibility is set in every branch because a recycled row may have been shown or hidden
		// before.
		if (!TextUtils.isEmpty(item.getUser().getDesignation())) {
			holder.designation.setVisibility(View.VISIBLE);
			holder.designation.setText(item.getUser().getDesignation());
		} else if (!TextUtils.isEmpty(item.getUser().getExtraInfo())) {
			holder.designation.setVisibility(View.VISIBLE);
			holder.designation.setText(item.getUser().getExtraInfo());
		} else {
			holder.designation.setVisibility(View.GONE);
		}
		
		// The company line is shown only for a non-empty company name and hidden otherwise, for
		// the same recycling reason.
		if (!TextUtils.isEmpty(item.getUser().getCompanyName())) {
			holder.company.setVisibility(View.VISIBLE);
			holder.company.setText(item.getUser().getCompanyName());
		} else {
			holder.company.setVisibility(View.GONE);
		}
			
		return view;
	}

}
