/*
 * Shows team search results as rows whose action buttons depend on each team's membership status,
 * and sends the matching membership request when a button is tapped. onBindViewHolder picks which
 * of the three action layouts to show and tags every button with its row position. onClick reads
 * that tag into clickedPosition, then either opens a dialog (reason entry, cancel-request or
 * invitation options) or calls ApiRequests/AuthRequest right away. Each response listener captures
 * its WBTeam when it is built. On success it changes that team's membership status and calls
 * notifyDataSetChanged, so the rebind shows the new layout. One ProgressDialog, shown before each
 * request and dismissed in every listener callback, is shared by all actions.
 */
package com.torderel.android.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.adapter.LoadMoreAdapter;
import com.torderel.android.adapter.FooterViewHolder;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.AuthRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.OptionsLayoutBuilder;
import com.torderel.android.ui.activity.TeamProfileActivity;
import com.torderel.android.ui.view.AnchoredDialogFragment;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.UtilityFunctions;

import sectioned.recycler.adapter.SectionManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adapter for team search rows. Every row action stores its row index in clickedPosition before it
 * opens a dialog or sends a request. Each response listener reads that field back; SendRequestListener
 * reads it when it is created, so its callback updates the row its request was sent for.
 */
public class TeamSearchAdapter extends LoadMoreAdapter implements View.OnClickListener {
    private Context context;
    private ArrayList<WBTeam> teams;
    private int selectedPosition = 0;
    private LayoutInflater inflater = null;
    private ProgressDialog progressDialog;
    private OptionsLayoutBuilder optionsMenu;
    private SnackbarHelper toaster;
    /**
     * Row index of the last tapped action button; listeners and dialog handlers read it to find
     * their team.
     */
    private int clickedPosition = 0;
    /**
     * Null when the three-argument constructor is used; then adapter positions are used directly
     * as indexes into teams when a row is tapped.
     */
    private SectionManager.PagingController positionMapper;

    /**
     * The context is cast to Activity here and in the dialog methods, so it must be an Activity or
     * construction throws ClassCastException.
     */
    public TeamSearchAdapter(Context context, ArrayList<WBTeam> items, View emptyView) {
        super(items, emptyView);
        this.context = context;
        this.teams = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        progressDialog = new ProgressDialog(context);
        optionsMenu = new OptionsLayoutBuilder(context);
        toaster = new SnackbarHelper((Activity) context);
    }

    public TeamSearchAdapter(Context context, ArrayList<WBTeam> items, View emptyView, SectionManager.PagingController mapper) {
        this(context, items, emptyView);
        this.positionMapper = mapper;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.search_row_team_list, parent, false);
        return new TeamViewHolder(v);

    }

    /**
     * Rows are recycled, so every optional view is reset before the status decides what to show;
     * otherwise a row could keep the buttons of the team it showed before.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TeamViewHolder) {
            WBTeam team = teams.get(position);
            TeamViewHolder vh = (TeamViewHolder) holder;
            vh.teamName.setText(team.getName());

            vh.requestOptionsLayout.setVisibility(View.GONE);
            vh.sendRequestLayout.setVisibility(View.GONE);
            vh.joinLayout.setVisibility(View.GONE);

            // Underscores become spaces before the first letter is capitalised, so a type such as
            // "open_team" would read "Open team".
            if (!TextUtils.isEmpty(team.getType())) {
                vh.teamType.setVisibility(View.VISIBLE);
                vh.teamType.setText(UtilityFunctions.capitalizeFirst(team.getType().replace("_", " ")));
            } else {
                vh.teamType.setVisibility(View.GONE);
            }

            // Set Team role text.
            if (team.getMembershipStatus().equalsIgnoreCase("member")) {
                vh.roleLabel.setVisibility(View.VISIBLE);
                vh.roleLabel.setText("Team member");
            } else if(team.getMembershipStatus().equalsIgnoreCase("owner")){
                vh.roleLabel.setVisibility(View.VISIBLE);
                vh.roleLabel.setText("Team creator");
            } else if (team.getMembershipStatus().equalsIgnoreCase("moderator")) {
                vh.roleLabel.setVisibility(View.VISIBLE);
                vh.roleLabel.setText("Team admin");
            } else {
                vh.roleLabel.setVisibility(View.GONE);
                // This switch is case-sensitive while the role checks above ignore case. Any
                // status not listed leaves every action layout hidden.
                switch (team.getMembershipStatus()){
                    case "":
                    case "guest":
                    case "cancel_by_user":
                    case "delete_by_owner":
                    case "cancel_by_owner":
                    case "delete_by_user":
                    case "remove_by_owner":
                    case "remove_by_user":
                /*
                 * Show the join button if the team can be joined directly,
                 * otherwise show the send request layout if requests are allowed.
                 * */
                    if (team.isRequestNotNeeded()) {
                        vh.joinLayout.setVisibility(View.VISIBLE);
                        vh.joinText.setVisibility(View.GONE);
                        vh.invitationOptionsButton.setVisibility(View.GONE);
                        // Tag value 1 makes onClick send a plain membership request with
                        // JoinTeamListener; 2, set for pending_from_user, makes it accept an
                        // invitation instead.
                        vh.joinButton.setTag(R.integer.team_join_index, new Integer(1));
                    } else {
                        if (team.isRequestable()) {
                            vh.sendRequestLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case "pending_from_owner":
                        // pending_from_owner is the status SendRequestListener sets after a
                        // request succeeds; it exposes the options button that leads to cancelling
                        // that request.
                        vh.requestOptionsLayout.setVisibility(View.VISIBLE);
                        break;
                    case "pending_from_user":
                        vh.joinLayout.setVisibility(View.VISIBLE);
                        vh.joinText.setVisibility(View.VISIBLE);
                        vh.invitationOptionsButton.setVisibility(View.VISIBLE);
                        vh.joinButton.setTag(R.integer.team_join_index, new Integer(2));
                        break;
                }
            }

            // Each button carries its own adapter position, because the single onClick handler for
            // all rows has no other way to tell which team was tapped.
            vh.requestOptionsButton.setTag(R.integer.rapport_list_tag_key_index, position);
            vh.requestOptionsButton.setOnClickListener(this);

            vh.sendRequestButton.setTag(R.integer.rapport_list_tag_key_index, position);
            vh.sendRequestButton.setOnClickListener(this);

            vh.joinButton.setTag(R.integer.rapport_list_tag_key_index, position);
            vh.joinButton.setOnClickListener(this);

            vh.invitationOptionsButton.setTag(R.integer.rapport_list_tag_key_index, position);
            vh.invitationOptionsButton.setOnClickListener(this);

            vh.teamImage.loadTeamImage(team, context);
        } else if (holder instanceof FooterViewHolder) {
            // Rows that are not team rows are the load-more footer, which the base class binds.
            this.bindFooter((FooterViewHolder) holder, position);
        }
    }

    /**
     * Empty here; TeamSearchFragment overrides it to call loadTeams.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Each case sets clickedPosition before it opens a dialog or builds a listener, because both
     * read that field to find their team.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendTeamRequest:
                clickedPosition = (Integer) v.getTag(R.integer.rapport_list_tag_key_index);
                WBTeam team = teams.get(clickedPosition);

                // When a reason is required the request is deferred to the dialog's OK button;
                // otherwise it goes out at once with an empty reason.
                if (team.isReasonRequired()) {
                    hasItems();
                } else {
                    progressDialog.setMessage("Please Wait...");
                    progressDialog.show();
                    ApiRequests.requestTeamMembership(team.getUid(), "", context, new SendRequestListener());
                }
                break;
            case R.id.btnJoinTeam:
                clickedPosition = (Integer) v.getTag(R.integer.rapport_list_tag_key_index);
                // The value set during binding: 1 sends a direct join request, 2 accepts a pending
                // invitation; any other value does nothing.
                int joinIndex = (Integer) v.getTag(R.integer.team_join_index);
                if (joinIndex == 1) {
                    progressDialog.setMessage("Please Wait...");
                    progressDialog.show();
                    ApiRequests.requestTeamMembership(teams.get(clickedPosition).getUid(), "", context, new JoinTeamListener());
                } else if (joinIndex == 2) {
                    progressDialog.setMessage("Please Wait...");
                    progressDialog.show();
                    new AuthRequest(context, new AcceptInvitationListener())
                            .submit(teams.get(clickedPosition).getUid(), "accept", "invitation");
                }
                break;
            case R.id.btnTeamRequestOptions:
                clickedPosition = (Integer) v.getTag(R.integer.rapport_list_tag_key_index);
                showCancelRequestOptions(clickedPosition);
                break;
            case R.id.btnTeamInvitationOptions:
                clickedPosition = (Integer) v.getTag(R.integer.rapport_list_tag_key_index);
                showInvitationOptions();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the reason dialog. OK starts disabled and ReasonTextWatcher enables it once the text
     * has a non-blank character.
     */
    private void hasItems() {
        View view = inflater.inflate(R.layout.popup_team_request_reason, null);
        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
        TextView toCount = (TextView) view.findViewById(R.id.tv_count_chars);

        final EditText reasonEdit = (EditText) view.findViewById(R.id.etReason);
        final Button okButton = (Button) view.findViewById(R.id.btnOk);
        okButton.setEnabled(false);

        reasonEdit.addTextChangedListener(new ReasonTextWatcher(toCount, okButton));
        reasonEdit.requestFocus();
        reasonEdit.setSelection(reasonEdit.getText().toString().length());

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks again on click, so a blank reason shows an error instead of sending a
                // request.
                if (TextUtils.isEmpty(reasonEdit.getText().toString().trim())) {
                    toaster.showErrorText("Please enter reason");
                } else {
                    progressDialog.setMessage("Please Wait...");
                    progressDialog.show();
                    // The SendRequestListener is built at tap time, so it captures the team at
                    // clickedPosition when OK is pressed, not when the dialog opened.
                    ApiRequests.requestTeamMembership(teams.get(clickedPosition).getUid(),
                            reasonEdit.getText().toString().trim(), context, new SendRequestListener());
                    dialog.dismiss();
                }

            }
        });

        dialog.setContent(view);
        dialog.show(((Activity) context).getFragmentManager(), "");
    }

    /**
     * On success, changing the status to pending_from_owner makes the rebind swap the send-request
     * layout for the request options layout.
     */
    private class SendRequestListener implements ResponseCallback<JSONObject, ApiError> {
        /**
         * Read once when the listener is built, so a later tap on another row does not change
         * which team this response updates.
         */
        private final WBTeam team = teams.get(clickedPosition);

        @Override
        public void onSuccess(JSONObject response) {
            progressDialog.dismiss();
            String message = response.optString("message");
            toaster.showSuccess(message);

            team.setMembershipStatus("pending_from_owner");
            notifyDataSetChanged();
        }

        @Override
        public void onError(ApiError error) {
            progressDialog.dismiss();
            toaster.showErrorText(error.message);
        }
    }

    /**
     * Used for teams that need no request, so success marks the user a member straight away and
     * shows a local string instead of the server message.
     */
    private class JoinTeamListener implements ResponseCallback<JSONObject, ApiError> {
        private final WBTeam team = teams.get(clickedPosition);

        @Override
        public void onSuccess(JSONObject response) {
            progressDialog.dismiss();
            String message = context.getResources().getString(R.string.team_join_without_request);
            toaster.showSuccess(message);

            team.setMembershipStatus("member");
            notifyDataSetChanged();
        }

        @Override
        public void onError(ApiError error) {
            progressDialog.dismiss();
            toaster.showErrorText(error.message);
        }
    }

    /**
     * Success sets cancel_by_user, one of the statuses that brings the join or send-request layout
     * back on rebind.
     */
    private class CancelRequestListener implements ResponseCallback<JSONObject, ApiError> {
        private final WBTeam team = teams.get(clickedPosition);

        @Override
        public void onSuccess(JSONObject response) {
            progressDialog.dismiss();
            String message = response.optString("message");
            toaster.showSuccess(message);

            team.setMembershipStatus("cancel_by_user");
            notifyDataSetChanged();
        }

        @Override
        public void onError(ApiError error) {
            progressDialog.dismiss();
            toaster.showErrorText(error.message);
        }
    }

    /**
     * The menu has a single entry, so only index 0 acts: it deletes the invitation of the team at
     * clickedPosition and closes the menu.
     */
    private void showInvitationOptions() {
        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
        OptionsLayoutBuilder optionsLayout = new OptionsLayoutBuilder(context);
        View view = optionsLayout
                .createLayout(new OptionsLayoutBuilder.OptionItem(context.getString(R.string.delete_invitation), null));
        optionsLayout.setListener(new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0:
                        progressDialog.setMessage("Please Wait...");
                        progressDialog.show();
                        ApiRequests.deleteMembershipInvitation(teams.get(clickedPosition).getUid(), context, new DeleteInvitationListener());
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });

        dialog.setContent(view);
        dialog.show(((Activity) context).getFragmentManager(), "");
    }

    /**
     * The list position passed to the item listener is the menu entry index, not a row; the row is
     * still taken from clickedPosition in sendCancelRequest.
     */
    private void showCancelRequestOptions(int position) {
        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
        OptionsLayoutBuilder optionsLayout = new OptionsLayoutBuilder(context);
        View view = optionsLayout.
                createLayout(new OptionsLayoutBuilder.OptionItem(context.getString(R.string.cancel_team_request), null));
        optionsLayout.setListener(new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int listPosition) {
                switch (listPosition) {
                    case 0:
                        sendCancelRequest();
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });

        dialog.setContent(view);
        dialog.show(((Activity) context).getFragmentManager(), "");
    }

    /**
     * The CancelRequestListener is built here, after the option is chosen, and captures the team
     * that clickedPosition names at that point.
     */
    private void sendCancelRequest() {
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
        ApiRequests.cancelTeamMembershipRequest(teams.get(clickedPosition).getUid(), context, new CancelRequestListener());
    }

    /**
     * Accepts a pending_from_user invitation; success marks the team as member, so the row shows
     * the "Team member" label.
     */
    private class AcceptInvitationListener implements ResponseCallback<JSONObject, ApiError> {
        private final WBTeam team = teams.get(clickedPosition);

        @Override
        public void onSuccess(JSONObject response) {
            progressDialog.dismiss();
            String message = response.optString("message");
            toaster.showSuccess(message);

            team.setMembershipStatus("member");
            notifyDataSetChanged();
        }

        @Override
        public void onError(ApiError error) {
            progressDialog.dismiss();
            toaster.showErrorText(error.message);
        }
    }

    /**
     * Success sets delete_by_user, which rebinds the row with the join or send-request layout
     * shown again.
     */
    private class DeleteInvitationListener implements ResponseCallback<JSONObject, ApiError> {
        private final WBTeam team = teams.get(clickedPosition);

        @Override
        public void onSuccess(JSONObject response) {
            progressDialog.dismiss();
            String message = response.optString("message");
            toaster.showSuccess(message);

            team.setMembershipStatus("delete_by_user");
            notifyDataSetChanged();
        }

        @Override
        public void onError(ApiError error) {
            progressDialog.dismiss();
            toaster.showErrorText(error.message);
        }
    }

    public class TeamViewHolder extends RecyclerView.ViewHolder {
        TextView teamName;
        TextView teamType;
        TextView roleLabel;
        ThumbnailImageView teamImage;
        RelativeLayout requestOptionsLayout;
        RelativeLayout sendRequestLayout;
        RelativeLayout joinLayout;
        TextView requestSentLabel;
        TextView joinRequestText;
        TextView joinText;
        Button requestOptionsButton;
        Button sendRequestButton;
        Button joinButton;
        Button invitationOptionsButton;

        public TeamViewHolder(View view) {
            super(view);

            teamName = (TextView) view.findViewById(R.id.tv_row_nav_team);
            teamType = (TextView) view.findViewById(R.id.tv_row_nav_team_type);
            roleLabel = (TextView) view.findViewById(R.id.tv_row_nav_member_role);
            teamImage = (ThumbnailImageView) view.findViewById(R.id.img_team_profile);

            requestOptionsLayout = (RelativeLayout) view.findViewById(R.id.rlTeamRequestOptions);
            sendRequestLayout = (RelativeLayout) view.findViewById(R.id.rlSendTeamRequestOptions);
            joinLayout = (RelativeLayout) view.findViewById(R.id.rlJoinTeam);

            requestSentLabel = (TextView) view.findViewById(R.id.txtTeamRequestSent);
            joinRequestText = (TextView) view.findViewById(R.id.txtJoinTeamRequest);
            joinText = (TextView) view.findViewById(R.id.txtJoinTeam);

            requestOptionsButton = (Button) view.findViewById(R.id.btnTeamRequestOptions);
            sendRequestButton = (Button) view.findViewById(R.id.btnSendTeamRequest);
            joinButton = (Button) view.findViewById(R.id.btnJoinTeam);
            invitationOptionsButton = (Button) view.findViewById(R.id.btnTeamInvitationOptions);

            // Tapping anywhere outside the action buttons opens the team's profile.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = TeamViewHolder.this.getAdapterPosition();
                    int teamIndex = position;

                    // When a PagingController was supplied, the adapter position is passed through
                    // getItemPosition before it is used as an index into teams.
                    if (positionMapper != null) {
                        teamIndex = positionMapper.getItemPosition(position);
                    }

                    String uid = teams.get(teamIndex).getUid();

                    Intent intent = new Intent(context, TeamProfileActivity.class);
                    intent.putExtra("profile_option", TeamProfileActivity.TeamProfileOption.VIEW_PROFILE);
                    intent.putExtra("team_uid", uid);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Counts the reason text and switches the OK button on or off as the user types.
     */
    static class ReasonTextWatcher implements TextWatcher {
        TextView counterView;
        Button submitButton;

        public ReasonTextWatcher(TextView textView,
                                 Button submitButton) {
            this.counterView = textView;
            this.submitButton = submitButton;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Trimmed before the check, so "   " keeps the button disabled while " a " enables it.
            String text = charSequence.toString().trim();
            if(text.length() > 0) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Uses the untrimmed length, so "  hi" shows "4/100" even though only two characters
            // count for enabling OK.
            counterView.setText(String.valueOf(editable.length()) + "/100");
        }
    }
}
