/*
 * Lists the reviewers held in a ReadByList, showing each name with its first letter capitalized
 * and the review time as given. A row with a non-empty userUid opens that user's profile. The
 * profile is flagged as a friend profile unless the reviewer's userId equals the current user's.
 * Rows without a uid have their click listener cleared.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.model.Reviewer;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.util.UtilityFunctions;

public class ReadByAdapter extends BaseAdapter {

	private final ReadByList items;
	private final ReadByList readByList;
	private final Context context;
	private final LayoutInflater inflater;

	public ReadByAdapter(Context context, ReadByList readByList) {
		this.readByList = readByList;
		this.context = context;
		// items and readByList are the same list; getCount reads one and getView the other.
		this.items = readByList;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return readByList.size();
	}

	@Override
	public Object getItem(int position) {
		return readByList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final Reviewer reviewer = items.get(position);

		View view;


		if ((view = convertView) == null) {
			view = inflater.inflate(R.layout.read_by_item, parent, false);
		}


		final String userUid = reviewer.getUserUid();

		// getUserId() must not be null here, and AppSettings must already hold a current user.
		final boolean isSelf = reviewer.getUserId().equals(AppSettings.getCurrentUser().getUserId());



		// The listener is cleared for an empty uid so that a recycled row does not open the
		// previous reviewer's profile.
		if (!TextUtils.isEmpty(userUid)) {

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, UserProfileActivity.class);
					// False when the reviewer is the current user, so the user's own profile opens
					// in non-friend mode.
					intent.putExtra("isFriendProfile", !isSelf);
					intent.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
					intent.putExtra("user_alias", userUid);
					context.startActivity(intent);
				}
			});
		} else {
			view.setOnClickListener(null);
		}

		// Reset on every bind so that all rows, recycled or new, share a white background.
		view.setBackgroundColor(context.getResources().getColor(R.color.white));



		TextView username = (TextView) view.findViewById(R.id.wb_read_by_username);
		TextView time = (TextView) view.findViewById(R.id.wb_read_by_time);

		StyledTextBuilder stb = new StyledTextBuilder();
		stb.appendDefault(UtilityFunctions.capitalizeFirst(reviewer.getFullName()));

		username.setText(stb);
		time.setText(reviewer.getReviewTime());

		return view;

	}

}
