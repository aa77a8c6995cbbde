/*
 * ListView adapter for a page of team membership invitations and join requests, each row with the
 * team image, team name, a label, an accept button and an options button. A row whose request
 * already has a result flag or error text shows only that text; any other row takes its label,
 * buttons and menus from listType. Accept, cancel and delete each show a progress dialog and start
 * an API call whose MembershipResultHandler marks the selected request with the matching flag and
 * message, asks the ActionHandler to reload the first page, and refreshes the list.
 * selectedPosition carries the row from the click to that callback, so every action sets it before
 * its call starts.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.AppointmentRequest;
import com.torderel.android.api.request.AuthRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.TeamRequest;
import com.torderel.android.model.TeamRequestPage;
import com.torderel.android.ui.OptionsLayoutBuilder;
import com.torderel.android.ui.OptionsLayoutBuilder.OnItemClickListener;
import com.torderel.android.ui.OptionsLayoutBuilder.OptionItem;
import com.torderel.android.ui.callbacks.ActionHandler;
import com.torderel.android.ui.view.AnchoredDialogFragment;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.ui.view.ViewUtils;
import com.torderel.android.util.StyledTextBuilder;
import com.torderel.android.util.Tooltips;

import java.util.ArrayList;

import org.json.JSONObject;

public class TeamMembershipAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private TeamRequestPage data;
	private Activity activity;
	private ProgressDialog progressDialog;
	private OptionsLayoutBuilder actionSheet;

    private ActionHandler teamActivity;
    private Fragment fragmentActivity;
    private com.android.volley.toolbox.ImageLoader imageLoader;
    
    private int selectedPosition;

    /**
     * The fragment must implement ActionHandler and already be attached, because it is cast and
     * getActivity() is used at once for the dialog and inflater.
     */
    public TeamMembershipAdapter(Fragment activity, TeamRequestPage page) {
    	data = page;
    	teamActivity = (ActionHandler) activity;
    	fragmentActivity  = activity;
    	this.activity = activity.getActivity();
    	progressDialog = new ProgressDialog(this.activity);
    	
        inflater = (LayoutInflater) this.activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        imageLoader = WBApplication.getInstance().getImageLoader();

        actionSheet = new OptionsLayoutBuilder(this.activity);
    }
    
    @Override
    public int getCount() {
        return data.requests.size();
    }

    @Override
    public Object getItem(int position) {
        return data.requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id -1.
        return -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TeamRequest request = (TeamRequest) getItem(position);
        
        if (convertView == null)
               convertView = inflater.inflate(R.layout.list_item_team_membership_request, parent, false);

        ThumbnailImageView teamImage = (ThumbnailImageView) ViewUtils.findCachedView(convertView, R.id.team_membership_request_img_thumbnail);
        teamImage.loadTeamImage(request.team, activity);

		TextView teamName = (TextView) ViewUtils.findCachedView(convertView, R.id.tv_team_name);
		final TextView label = (TextView) ViewUtils.findCachedView(convertView, R.id.tv_label);
		final Button acceptButton = (Button) ViewUtils.findCachedView(convertView, R.id.btn_team_membership_request_accept);
        final Button moreButton = (Button) ViewUtils.findCachedView(convertView, R.id.btn_team_membership_request_more);

        teamName.setText(request.team.getName());
        // The position is written to the options button's tag on every bind, so a recycled row's
        // button always reads the row it now shows.
        moreButton.setTag(R.integer.rapport_list_tag_key_index, position);
        
        final ImageView info = (ImageView) ViewUtils.findCachedView(convertView, R.id.iv_info);
        
        info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Tooltips.newBuilder(activity)
        		.setText(request.membershipReason)
        		.setTextSize(14.0F)
        		.build()
        		.setSpacing(10)
        		.show(v);
			}
		});
        
        // Reset on each bind because rows are recycled; it is made visible again only for a
        // received request with a reason.
        info.setVisibility(View.GONE);
        
		// The checks run in order and the first match wins: accepted (flag 1), then deleted (flag
		// 3), then cancelled (flag 2), then error text. For example, a request with flag 1 and
		// error text shows the accepted message.
		if (request.spareFlag1 && "invitation".equals(request.type)) {
			label.setText(request.spareText1);
			moreButton.setVisibility(View.GONE);
			acceptButton.setVisibility(View.GONE);
		} else if (request.spareFlag1 && "request".equals(request.type)) {
			StyledTextBuilder builder = new StyledTextBuilder();
			// With no user on the request, the sentence is written in the second person.
			if (request.user == null)
				builder.append("You are");
			else
				builder.append(request.user.getFirstName()).append(" ").append(request.user.getLastName()).append(" ").append("is");
			builder.append(" now a team member.");
			
			label.setText(builder);
			moreButton.setVisibility(View.GONE);
			acceptButton.setVisibility(View.GONE);
		} else if (request.spareFlag3 && "request".equals(request.type)) {
			label.setText("Request deleted.");
			acceptButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
		} else if (request.spareFlag3 && "invitation".equals(request.type)) {
			label.setText("Invitation deleted.");
			acceptButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
		} else if (request.spareFlag2 && "request".equals(request.type)) {
			label.setText("Request cancelled.");
			acceptButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
		}else if (request.spareFlag2 && "invitation".equals(request.type)) {
			label.setText("Invitation cancelled.");
			acceptButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
		} else if (request.spareText2 != null) {
			label.setText(request.spareText2);
			acceptButton.setVisibility(View.GONE);
			moreButton.setVisibility(View.GONE);
		} else {
			
			moreButton.setText("Options");
			moreButton.setVisibility(View.VISIBLE);
			String ownerName = request.owner.getFirstName() + " " + request.owner.getLastName();
			// request.owner must be non-null here; an owner with the current user's id is shown as
			// "You".
			if (request.owner.getUserId().equals(AppSettings.getCurrentUser().getUserId()))
				ownerName = "You";
			String userName = "";
			if (request.user != null) {
				// The last name is appended only when it is non-null; user-level names are blank
				// when the request has no user.
				userName = request.user.getFirstName()+(request.user.getLastName() != null ? " " + request.user.getLastName() : "");
				if (request.user.getUserId().equals(AppSettings.getCurrentUser().getUserId()))
					userName = "You";
			}
			
	        // listType must be non-null. A value other than the four handled below leaves the
	        // label, the accept button and the listeners as the recycled view last had them.
	        if (request.listType.equals("inv_rec")) {
				acceptButton.setVisibility(View.VISIBLE);
				acceptButton.setText("Join team");
				acceptButton.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						// Uses the position captured at bind time, not the tag, and stores it so
						// the result callback marks this same request.
						selectedPosition = position;
						sendAction("accept", position);
					}
				});
				
				StyledTextBuilder builder = new StyledTextBuilder();
				builder.append(ownerName);
				builder.append(" invited you to join this team.");
				
				label.setText(builder);


	            moreButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectedPosition = (Integer) v.getTag(R.integer.rapport_list_tag_key_index);
						// A fresh popup is inflated on each tap; its delete entry starts
						// deleteInvitation and then closes the dialog.
						View view = inflater.inflate(R.layout.popup_team_request_received_more, null);
						final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
						view.findViewById(R.id.vg_delete_invitation).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								deleteInvitation();
								dialog.dismiss();
							}
						});
						dialog.setContent(view);
						dialog.show(activity.getFragmentManager(), "");
					}
				});
			} else if (request.listType.equals("inv_snt")) {
				acceptButton.setVisibility(View.GONE);
				
				StyledTextBuilder builder = new StyledTextBuilder();
				builder.append(ownerName);
				builder.append(" invited ");
				builder.append(userName);
				builder.append(" to join this team.");
				label.setText(builder);
	            moreButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectedPosition = (Integer) v.getTag(R.integer.rapport_list_tag_key_index);
						final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
						ArrayList<OptionItem> optionItems = new ArrayList<OptionItem>();
						optionItems.add(new OptionItem("Cancel invitation", null));
						dialog.setContent(actionSheet.createLayout(optionItems));
						// The shared actionSheet keeps only one listener, so each tap replaces the
						// one set by an earlier row.
						actionSheet.setListener(new OnItemClickListener() {
							
							@Override
							public void onItemClick(int position) {
								// This position is the index of the tapped option, which shadows
								// the row position; option 0 is the single entry added above.
								switch (position) {
								case 0:
									cancelMembership();
									dialog.dismiss();
									break;

								case 1:
									dialog.dismiss();
									break;
								}
								
							}
						});
						
						dialog.show(activity.getFragmentManager(), "");
					}
				});
			} else if (request.listType.equals("req_snt")) {
				acceptButton.setVisibility(View.GONE);
				label.setText("You want to join this team.");
	            moreButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectedPosition = (Integer) v.getTag(R.integer.rapport_list_tag_key_index);
						final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
						ArrayList<OptionItem> optionItems = new ArrayList<OptionItem>();
						optionItems.add(new OptionItem("Cancel your request", null));
						dialog.setContent(actionSheet.createLayout(optionItems));
						actionSheet.setListener(new OnItemClickListener() {
							
							@Override
							public void onItemClick(int position) {
								switch (position) {
								case 0:
									cancelMembership();
									dialog.dismiss();
									break;

								case 1:
									dialog.dismiss();
									break;
								}
							}
						});
						
						dialog.show(activity.getFragmentManager(), "");
					}
				});
			} else if (request.listType.equals("req_rec")) {
				acceptButton.setVisibility(View.VISIBLE);
				acceptButton.setText("Accept");
				acceptButton.setOnClickListener(new View.OnClickListener() {
				
					@Override
					public void onClick(View v) {
						selectedPosition = position;
						sendAction("accept", position);
					}
				});

				StyledTextBuilder builder = new StyledTextBuilder();
				builder.append(userName);
				builder.append(" wants to join this team.");
				label.setText(builder);
	            moreButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						selectedPosition = (Integer) v.getTag(R.integer.rapport_list_tag_key_index);
						final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
						ArrayList<OptionItem> optionItems = new ArrayList<OptionItem>();
						optionItems.add(new OptionItem("Delete request", null));
						dialog.setContent(actionSheet.createLayout(optionItems));
						actionSheet.setListener(new OnItemClickListener() {
							
							@Override
							public void onItemClick(int position) {
								switch (position) {
								case 0:
									deleteRequest();
									dialog.dismiss();
									break;
	
								case 1:
									dialog.dismiss();
									break;
								}
							}
						});
						
						dialog.show(activity.getFragmentManager(), "");
					}
				});
				
				// The info icon, which shows the reason as a tooltip, is made visible only for
				// received requests that carry a reason.
				if (!TextUtils.isEmpty(request.membershipReason)) {
					info.setVisibility(View.VISIBLE);
				}
			}
		}
        
		return convertView;
    }
    
    private void deleteRequest() {
    	progressDialog.setMessage("Please Wait...");
    	progressDialog.show();
    	// Uses the row stored in selectedPosition by the options tap; the "delete" handler sets
    	// flag 3 on success.
    	ApiRequests.deleteMembershipRequest(activity, getSelectedItem(), new MembershipResultHandler("delete"));
    }

    private void deleteInvitation() {
    	progressDialog.setMessage("Please Wait...");
    	progressDialog.show();
    	// Only the team's uid of the selected request is sent for an invitation delete.
    	ApiRequests.deleteMembershipInvitation(getSelectedItem().team.getUid(), activity, new MembershipResultHandler("delete"));
    }

    
    /**
     * Reads the list at call time, so if setData swapped the requests between the click and the
     * callback, the same index points into the new list.
     */
    private TeamRequest getSelectedItem() {
    	return data.requests.get(selectedPosition);
    }
    
    private void sendAction(String action, int position) {
		TeamRequest request = data.requests.get(position);
		// Sends the request's own type with the team uid; the handler is keyed by action, so
		// "accept" sets flag 1.
		sendStatusRequest(request.team.getUid(), action, request.type, request);
	}
	
	/**
	 * Copies the new page's fields into the existing page object rather than replacing it, so the
	 * object given to the constructor is changed in place.
	 */
	public void setData(TeamRequestPage items) {
		this.data.hasMore = items.hasMore;
		this.data.totalRequests = items.totalRequests;
		this.data.requests = items.requests;
	    notifyDataSetChanged();
	}

	public void sendStatusRequest(String teamId, String action, String type, TeamRequest request) {
			progressDialog.setMessage("Please Wait...");
    		progressDialog.show();

    		new AuthRequest(activity, new MembershipResultHandler(action)).submit(teamId, action, type, request);
		}

	public void cancelMembership() {
			progressDialog.setMessage("Please Wait...");
    		progressDialog.show();

    		TeamRequest request = getSelectedItem();
    		// The "cancel" handler sets flag 2 on success, which shows the cancelled message for
    		// this row.
    		AppointmentRequest authReq = new AppointmentRequest(activity, new MembershipResultHandler("cancel"));
			authReq.request(request);
		}
    

	/**
	 * Maps an action name onto the selected request's state once the server answers; it is created
	 * once per call with the action that started it.
	 */
	private class MembershipResultHandler implements ResponseCallback<JSONObject, ApiError> {

		private String action;


		public MembershipResultHandler(String actionType) {
			this.action = actionType;
		}

		@Override
		public void onSuccess(JSONObject object) {
			Log.d("Status changed", object + "");
			// When the fragment is detached, it returns before touching the data, so the progress
			// dialog is not dismissed here.
			if (fragmentActivity.getActivity() == null) {
				return;
			}
			TeamRequest request = getSelectedItem();
			// "accept" sets flag 1, "cancel" sets flag 2 and "delete" sets flag 3; any other
			// action sets no flag but still stores the message below.
			if (action.equals("accept")) {
				request.spareFlag1 = true;
			} else if (action.equals("cancel")) {
				request.spareFlag2 = true;
			} else if (action.equals("delete")) {
				request.spareFlag3 = true;
			}
				
			// optString gives empty text instead of throwing when the response has no "message";
			// that text is what an accepted invitation row shows.
			request.spareText1 = object.optString("message");
			progressDialog.dismiss();
			// The total is reduced once for each successful action, on top of the first-page
			// reload that follows.
			data.totalRequests--;
			teamActivity.loadPeopleFirstPage();
			notifyDataSetChanged();
		}

		@Override
		public void onError(ApiError error) {
			Log.d("Error", error.message);
			if (fragmentActivity.getActivity() == null) {
				return;
			}
			
			TeamRequest request = getSelectedItem();
			// Stores the error text without setting any flag, so the row falls to the error-text
			// branch of getView unless a flag was already set.
			request.spareText2 = error.message;
			progressDialog.dismiss();
			notifyDataSetChanged();
		}
	}
}
