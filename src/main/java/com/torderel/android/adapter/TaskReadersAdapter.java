/*
 * Backs an ExpandableListView of task or event readers, split into a members group and a guests
 * group. Each group is keyed by a string that maps to its Member list from a shared TeamMembers
 * object. getGroupView draws a header with the total count. getChildView draws reader rows, or a
 * see-more row as a group's last row while more can be loaded. Tapping see-more calls
 * loadMoreReaders, whose callbacks feed the response into the same TeamMembers and redraw, or
 * restore the saved see-more row on failure. Member rows open a profile or an email, and guest
 * rows open a menu that can remove the guest and then finish the host activity with a result.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Member;
import com.torderel.android.model.TeamMembers;
import com.torderel.android.ui.OptionsLayoutBuilder;
import com.torderel.android.ui.OptionsLayoutBuilder.OnItemClickListener;
import com.torderel.android.ui.OptionsLayoutBuilder.OptionItem;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBTaskReadersActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskReadersAdapter extends BaseExpandableListAdapter {
	/**
	 * The two group keys serve as map keys, as group positions through groupKeys, and as the group
	 * name that loadMoreReaders sends.
	 */
	private final String membersKey, guestsKey, className;
	/**
	 * Group order is members first, then guests, as added in the constructor; updateReaders
	 * removes a key when its list is empty.
	 */
	private ArrayList<String> groupKeys;
	private HashMap<String, ArrayList<Member>> readersByGroup;
	private Context context;
	private TeamMembers readers;
	private String taskId, currentUserId;
	private boolean canRemoveGuests, allowProfileView, isEvent;
	private OptionsLayoutBuilder actionMenu;
	private SnackbarHelper errorNotifier;
	/**
	 * The last menu dialog shown by showReaderMenu. Option handlers dismiss it after they act.
	 */
	private AlertDialog dialog;
	/**
	 * The most recently built see-more row for each group, kept so the load callbacks can switch
	 * it from spinner back to text after a failure.
	 */
	private View membersMoreRow, guestsMoreRow;
	
	/**
	 * The context must be an Activity, since it is cast here for the SnackbarHelper and again in
	 * RemoveGuestCallback. A guests header also casts it to WBTaskReadersActivity. The map holds
	 * the TeamMembers lists themselves, not copies.
	 */
	public TaskReadersAdapter(Context con, TeamMembers readers, String taskId, boolean removeGuests, String currentUserId, boolean allowProfileView, boolean isEvent) {
		membersKey = "members";
		guestsKey = "guests";
		className = TaskReadersAdapter.class.getSimpleName();
		context = con;
		groupKeys = new ArrayList<String>();
		readersByGroup = new HashMap<String, ArrayList<Member>>();
		this.readers = readers;

		groupKeys.add(membersKey);
		groupKeys.add(guestsKey);
		
		readersByGroup.put(membersKey, readers.members);
		readersByGroup.put(guestsKey, readers.guests);
		
		actionMenu = new OptionsLayoutBuilder(context);
		errorNotifier = new SnackbarHelper((Activity) context);
		this.taskId = taskId;
		this.canRemoveGuests = removeGuests;
		this.currentUserId = currentUserId;
		this.allowProfileView = allowProfileView;
		this.isEvent = isEvent;
	}
	
	@Override
	public int getGroupCount() {
		return groupKeys.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Assumes the key at this position still has a map entry; updateReaders removes the key
		// and the entry together.
		return readersByGroup.get(groupKeys.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupKeys.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return readersByGroup.get(groupKeys.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds returns false, so the list does not rely on ids
		// staying the same across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String groupKey = (String) getGroup(groupPosition);
		View view;
		
		if (convertView != null) {
			view = convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.task_reader_list_header_item, null);
		}
		
		TextView headerTextView = (TextView) view.findViewById(R.id.task_readerslist_header_row);
		
		// Headers appear only when readers.hasMembers is set; otherwise every group header is
		// hidden and only the rows show.
		if (readers.hasMembers) {
			headerTextView.setVisibility(View.VISIBLE);
			// The count shown is the total held in TeamMembers, not the number of rows loaded so
			// far.
			int totalItemsInList = groupKey.equals(membersKey) ? readers.totalMembers : readers.totalGuests;
			if (!groupKey.equals(membersKey)) {
				// For the guests group, the label is the host activity's guestAlias when
				// non-empty, and the literal key "guests" otherwise.
				String label = ((WBTaskReadersActivity) context).guestAlias;
				groupKey = !TextUtils.isEmpty(label) ? label : groupKey;
			}
			// Only the members key goes through pluralize with the total count. Both branches then
			// capitalize the first letter and append " - " and the total.
			if (groupKey.equalsIgnoreCase(membersKey)) {
				groupKey = UtilityFunctions.pluralize(groupKey, totalItemsInList, false);
				headerTextView.setText(UtilityFunctions.capitalizeFirst(groupKey) + " - " + totalItemsInList);
			} else {
				headerTextView.setText(UtilityFunctions.capitalizeFirst(groupKey) + " - " + totalItemsInList);
			}
		} else {
			headerTextView.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Member readerItem = (Member) getChild(groupPosition, childPosition);
		final String groupKey = (String) getGroup(groupPosition);
		// convertView is not used; a new row is inflated on each call, so a position can move
		// between the see-more layout and the reader layout.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View childView;
		
		// The last row of a group becomes a "see more" row while more readers can be loaded.
		if (isLastChild && ((groupKey.equals(String.valueOf(membersKey)) && readers.hasMoreMembers) || (groupKey.equals(guestsKey) && readers.hasMoreGuests))) {
			// While shown, the see-more row takes the place of the group's last loaded reader, who
			// is not drawn at this position.
			childView = inflater.inflate(R.layout.task_readers_see_more_row, null);
			final TextView moreText = (TextView) childView.findViewById(R.id.tv_task_readers_more);
			moreText.setVisibility(View.VISIBLE);
			final ProgressBar progressBar = (ProgressBar) childView.findViewById(R.id.progressBar_task_readers_more);
			progressBar.setVisibility(View.INVISIBLE);
			
			childView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The text is swapped for a spinner before the request starts. The load
					// callbacks reverse this only on failure; on success, notifyDataSetChanged
					// rebuilds the rows.
					moreText.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					loadMoreReaders(groupKey);
				}
			});
			
			// Remember this row so the matching load callback can reset it. A later bind of the
			// same group replaces the reference.
			if (groupKey.equals(membersKey) && readers.hasMoreMembers)
				membersMoreRow = childView;
			
			if (groupKey.equals(guestsKey) && readers.hasMoreGuests) 
				guestsMoreRow = childView;
		} else {
			childView = inflater.inflate(R.layout.task_reader_list_item, null);
			TextView name = (TextView) childView.findViewById(R.id.tv_task_readers_name);
			// The localized "you" display name is shown capitalized. Otherwise the first and last
			// name are used when both are non-empty, and the email is used in any other case.
			String text = readerItem.getDisplayName(context).equals(context.getString(R.string.you)) ? UtilityFunctions.capitalizeFirst(context.getString(R.string.you)) : !TextUtils.isEmpty(readerItem.getFirstName())
					&& !TextUtils.isEmpty(readerItem.getLastName()) ? readerItem.getFirstName() + " " + readerItem.getLastName() : readerItem.getEmail();
			
			// A "*" prefix marks readers whose membership status is set and is not "member".
			text = readerItem.getMembershipStatus() != null && !readerItem.getMembershipStatus().equals("member") ? "*" + text : text; 
			
			// The possibly starred name is set as default-styled text; for example, a status of
			// "guest" turns "Ana Ruiz" into "*Ana Ruiz", while a null status or "member" leaves it
			// unchanged.
			StyledTextBuilder builder = new StyledTextBuilder();
			builder.appendDefault(text);
			name.setText(builder);
			
			// The row's RelativeLayout root is given match-parent width and height.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			
			RelativeLayout root = (RelativeLayout) childView.findViewById(R.id.readers_item_root_layout);
			root.setLayoutParams(params);
			
			final String alias = readerItem.getAlias();
			final boolean isSelf = readerItem.getUserId().equals(AppSettings.getCurrentUser().getUserId());
			
			// A member row opens the profile when there is an alias and starts an email to the
			// reader otherwise. Guest rows always go through showReaderMenu, which may offer
			// removal.
			if (groupKey.equals(membersKey)) {
				if (!TextUtils.isEmpty(alias))
					childView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, UserProfileActivity.class);
							intent.putExtra("isFriendProfile", !isSelf);
							intent.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
							intent.putExtra("user_alias", alias);
							context.startActivity(intent);
						}
					});
				else
					childView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							composeEmail(readerItem.getEmail());
						}
					});
			} else {
				childView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showReaderMenu(readerItem);
					}
				});
			}
		}
		return childView;
	}

	/**
	 * Decides what tapping a guest does. showAllActions holds only when guests may be removed and
	 * the guest is not the current user. In that case a dialog lists view profile (with an alias)
	 * or compose email (without one), followed by remove guest. In any other case the single
	 * action runs at once and no dialog appears, because options stays empty.
	 */
	private void showReaderMenu(final Member member) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final boolean isSelf = member.getUserId().equals(AppSettings.getCurrentUser().getUserId());
		final String alias = member.getAlias();
		final boolean showAllActions = (canRemoveGuests && !currentUserId.equals(member.getUserId()));
		ArrayList<OptionItem> options = new ArrayList<OptionItem>();
		
		if (!TextUtils.isEmpty(alias)) {
			// Here the guest is the current user, so showAllActions is false and the profile opens
			// directly; the dismiss only closes a dialog left from an earlier menu.
			if (!allowProfileView && currentUserId.equals(member.getUserId())) {
				openProfile(alias, !isSelf);
				if (dialog != null)
					dialog.dismiss();
			} else if (showAllActions) {
				options.add(new OptionItem(context.getString(R.string.view_user_profile), null, new OnItemClickListener() {
					
					@Override
					public void onItemClick(int position) {
						openProfile(alias, !isSelf);
						if (dialog != null)
							dialog.dismiss();
					}
				}));
			} else {
				openProfile(alias, !isSelf);
			}
		} else {
			if (showAllActions) {
				options.add(new OptionItem(context.getString(R.string.compose_email), null, new OnItemClickListener() {
					
					@Override
					public void onItemClick(int position) {
						composeEmail(member.getEmail());
						if (dialog != null)
							dialog.dismiss();
					}
				}));
			} else {
				composeEmail(member.getEmail());
			}
		}
		
		// Example: with canRemoveGuests true and a guest with an alias who is not the current
		// user, the dialog shows two options in order, view profile and then remove guest.
		if (showAllActions) {
			// The remove label is formatted with "event" or "task" depending on isEvent, and the
			// server's answer arrives in RemoveGuestCallback.
			options.add(new OptionItem(context.getString(R.string.remove_guest, isEvent ? "event" : "task"), null, new OnItemClickListener() {

				@Override
				public void onItemClick(int position) {
					ApiRequests.removeGuest(context, taskId, member.getUserId(), new RemoveGuestCallback());
					if (dialog != null)
						dialog.dismiss();
				}
			}));
		}
		
		if (options.size() > 0) {
			builder.setView(actionMenu.createLayout(options));
			
			dialog = builder.create();
			dialog.show();
		}
		
	}
	
	private void openProfile(String alias, boolean isFriendProfile) {
		Intent intent = new Intent(context, UserProfileActivity.class);
		intent.putExtra("isFriendProfile", isFriendProfile);
		intent.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
		intent.putExtra("user_alias", alias);
		context.startActivity(intent);
	}
	
	private void composeEmail(String email) {
		// Builds a SENDTO mailto intent for the address with fixed body text and shows it in a
		// chooser with an empty title.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", email, null));
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Sent from My Android");
		context.startActivity(Intent.createChooser(emailIntent, ""));
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Replaces the shared TeamMembers. An empty members or guests list removes that group's key
	 * and map entry, which drops its header and rows. A non-empty list replaces the mapped list,
	 * and the list is then redrawn.
	 */
	public void updateReaders(TeamMembers readers) {
		this.readers = readers;
		
		if (this.readers.members.isEmpty()) {
			readersByGroup.remove(membersKey);
			groupKeys.remove(membersKey);
		} else
			readersByGroup.put(membersKey, this.readers.members);
		
		if (this.readers.guests.isEmpty()) {
			groupKeys.remove(guestsKey);
			readersByGroup.remove(guestsKey);
		} else
			readersByGroup.put(guestsKey, this.readers.guests);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Requests the next page for one group only. The cursor is that group's last uid, the other
	 * group's page size stays 0, and readers.pageToken is passed along. The chosen callback
	 * updates readers on success.
	 */
	public void loadMoreReaders(String groupKey) {
		String lastUid;
		int memberPageSize = 0, guestPageSize = 0;
		ResponseCallback cb;
		
		if (groupKey.equals(membersKey)) {
			lastUid = readers.lastMemberUid;
			memberPageSize = TeamMembers.memberPageSize;
			cb = new MembersLoadCallback();
		} else {
			lastUid = readers.lastGuestUid;
			guestPageSize = TeamMembers.guestPageSize;
			cb = new GuestsLoadCallback();
		}
		
		JSONObject json = ApiRequests.getTaskReaders(lastUid, groupKey, readers.pageToken, memberPageSize, guestPageSize, false);
		// The ApiRequest is built from the JSON body and the callback and is not kept; the
		// response comes back through cb.
		new ApiRequest<>(context, json, "witty", cb);
	}
	
	/**
	 * Handles a members page: the response goes to readers.parseMembers and the list is redrawn.
	 * On an API error or a parse failure it shows a toast and restores membersMoreRow so the user
	 * can tap again. This needs membersMoreRow set, which getChildView does when it builds the
	 * members see-more row.
	 */
	private class MembersLoadCallback implements ResponseCallback {

		@Override
		public void onError(Object data) {
			showError((ApiError) data);
		}

		@Override
		public void onSuccess(Object data) {
			handleResponse((JSONObject) data);
		}
		
		public void handleResponse(JSONObject data) {
			try {
				// On a parse failure the adapter is not notified, and the see-more row is reset.
				readers.parseMembers(data);
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				membersMoreRow.findViewById(R.id.tv_task_readers_more).setVisibility(View.VISIBLE);
				membersMoreRow.findViewById(R.id.progressBar_task_readers_more).setVisibility(View.INVISIBLE);
			}
		}
		
		public void showError(ApiError error) {
			Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
			TextView moreTv = (TextView) membersMoreRow.findViewById(R.id.tv_task_readers_more);
			moreTv.setVisibility(View.VISIBLE);
			ProgressBar progressBar = (ProgressBar) membersMoreRow.findViewById(R.id.progressBar_task_readers_more);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Follows the same flow as MembersLoadCallback for the guests group, resetting guestsMoreRow
	 * on failure; the response also goes through readers.parseMembers.
	 */
	private class GuestsLoadCallback implements ResponseCallback {

		@Override
		public void onError(Object data) {
			showError((ApiError) data);
		}

		@Override
		public void onSuccess(Object data) {
			handleResponse((JSONObject) data);
		}
		
		public void handleResponse(JSONObject data) {
			try {
				readers.parseMembers(data);
				notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
				guestsMoreRow.findViewById(R.id.tv_task_readers_more).setVisibility(View.VISIBLE);
				guestsMoreRow.findViewById(R.id.progressBar_task_readers_more).setVisibility(View.INVISIBLE);
			}
		}
		
		public void showError(ApiError error) {
			Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
			TextView moreTv = (TextView) guestsMoreRow.findViewById(R.id.tv_task_readers_more);
			moreTv.setVisibility(View.VISIBLE);
			ProgressBar progressBar = (ProgressBar) guestsMoreRow.findViewById(R.id.progressBar_task_readers_more);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * After a successful removal, the host activity is closed with RESULT_OK and the response's
	 * reader_string as an extra. On error, a snackbar shows the API message and the activity stays
	 * open.
	 */
	private class RemoveGuestCallback implements ResponseCallback {

		@Override
		public void onError(Object data) {
			showError((ApiError) data);
		}

		@Override
		public void onSuccess(Object data) {
			finishWithReader((JSONObject) data);
		}
		
		public void finishWithReader(JSONObject data) {
			Intent intent = new Intent();
			// optString yields an empty string when the key is absent, so the extra is never null.
			intent.putExtra("reader_string", data.optString("reader_string"));
			((Activity) context).setResult(Activity.RESULT_OK, intent);
			((Activity) context).finish();
		}
		
		public void showError(ApiError error) {
			errorNotifier.showErrorText(error.message);
		}
		
	}
}
