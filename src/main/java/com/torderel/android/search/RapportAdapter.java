/*
 * Lists people in a RecyclerView and lets the user act on the relationship with each one through
 * buttons chosen by the item's rapport status. Binding decides which option layout is visible,
 * tags each button with its row index, and routes button taps to onClick. onClick either sends a
 * request at once or opens an AnchoredDialogFragment of choices. Before each request,
 * selectedPosition (and for status changes, pendingStatus) is set, because the callbacks copy
 * those fields when built. On success a callback updates the Rapport in place and calls
 * notifyDataSetChanged so the row rebinds.
 */
package com.torderel.android.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.android.volley.toolbox.ImageLoader;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.LoadMoreAdapter;
import com.torderel.android.adapter.FooterViewHolder;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.RapportStatusRequest;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.ui.OptionsLayoutBuilder;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.view.AnchoredDialogFragment;
import com.torderel.android.ui.view.CircularImageView;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.StyledTextBuilder;

import sectioned.recycler.adapter.SectionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RapportAdapter extends LoadMoreAdapter implements View.OnClickListener {

    private Context context;
    /**
     * Source of the rows. getItems2() is the list handed to the superclass, and it is indexed by
     * the button tags, by selectedPosition and by the callbacks.
     */
    private PersonPage rapports;
    /**
     * Index of the row the last action targets. Each response callback copies it when the request
     * is sent, so a later tap does not change which row receives the result.
     */
    private int selectedPosition = 0;
    /**
     * Used only for the confidential preview image in showSuggestionOptions.
     */
    private ImageLoader imageLoader;
    /**
     * One dialog shared by every request. showProgress shows it, and each callback's success and
     * error handlers dismiss it through hideProgress.
     */
    private ProgressDialog progressDialog;
    private SnackbarHelper dialogHelper;
    /**
     * Status that RapportActionCallback writes to the row on success. It must be assigned before
     * acceptRequest, deleteRequest or cancelRequest builds that callback, which copies the value
     * at construction.
     */
    private String pendingStatus = "";
    /**
     * Optional. Consulted only when a row tap opens the profile; button tags hold the raw bind
     * position.
     */
    private SectionManager.PagingController positionMapper;

    /**
     * Holds a row's text views, its four option layouts and its six buttons. onBindViewHolder
     * decides which layout and buttons are visible.
     */
    public class RapportViewHolder extends RecyclerView.ViewHolder
    {
        TextView name;
        TextView designation;
        TextView company;
        TextView type;
        TextView requestSent;

        ThumbnailImageView profileImage;

        LinearLayout buildOptionsLayout;
        LinearLayout requestOptionsLayout;
        LinearLayout confidentialOptionsLayout;
        LinearLayout requestSentOptionsLayout;

        Button suggestionAcceptButton;
        Button optionsButton;
        Button requestAcceptButton;
        Button requestOptionsButton;
        Button confidentialOptionsButton;
        Button requestSentOptionsButton;

        public RapportViewHolder(View v)
        {
            super(v);

            name = (TextView) v.findViewById(R.id.wb_rapport_name);
            designation = (TextView) v.findViewById(R.id.wb_rapport_designation);
            company = (TextView) v.findViewById(R.id.wb_rapport_company);
            type = (TextView) v.findViewById(R.id.txtRapportType);
            requestSent  = (TextView) v.findViewById(R.id.txtRapportRequestSent);

            profileImage = (ThumbnailImageView)v.findViewById(R.id.wb_rapport_img_profile);

            buildOptionsLayout = (LinearLayout) v.findViewById(R.id.rlBuildRapportOptions);
            requestOptionsLayout = (LinearLayout) v.findViewById(R.id.rlRapportRequestOptions);
            confidentialOptionsLayout = (LinearLayout) v.findViewById(R.id.rlRapportConfidentialOptions);
            requestSentOptionsLayout = (LinearLayout) v.findViewById(R.id.rlRapportRequestSentOptions);

            suggestionAcceptButton = (Button) v.findViewById(R.id.btnRapportSuggestionAccept);
            optionsButton = (Button) v.findViewById(R.id.btnOptions);
            requestAcceptButton = (Button) v.findViewById(R.id.btnRapportRequestAccept);
            requestOptionsButton = (Button) v.findViewById(R.id.btnRequestOptions);
            confidentialOptionsButton = (Button) v.findViewById(R.id.btnConfidentialOptions);
            requestSentOptionsButton = (Button) v.findViewById(R.id.btnRequestSentOptions);

            // A tap on the row opens the person's profile, found by alias through the index
            // computed at tap time. Both the list lookup and startActivity use the adapter's
            // context.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent profileIntent = new Intent(context, UserProfileActivity.class);
                    profileIntent.putExtra("isFriendProfile", true);
                    profileIntent.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);

                    // Translate the list position into the data position when a mapper is set
                    int pos = getAdapterPosition();
                    if(positionMapper != null){
                        pos = positionMapper.getItemPosition(pos);
                    }
                    // pos must be a valid index into getItems2(); when a mapper is set, it is the
                    // mapped value that is used.
                    profileIntent.putExtra("user_alias", rapports.getItems2().get(pos).getAlias());
                    context.startActivity(profileIntent);

                }
            });
            
        }
    }


    /**
     * The context is cast to Activity here for the SnackbarHelper and again in every dialog for
     * the fragment manager, so it must be an Activity.
     */
    public RapportAdapter(Context context, PersonPage peoplePage, View loadMoreView) {
        super(peoplePage.getItems2(), loadMoreView);
        this.context = context;
        this.rapports = peoplePage;
        this.imageLoader = WBApplication.getInstance().getImageLoader();
        this.progressDialog = new ProgressDialog(context);
        this.dialogHelper = new SnackbarHelper((Activity)context);
    }

    public RapportAdapter(Context context, PersonPage peoplePage, View loadMoreView, SectionManager.PagingController positionMapper) {
        this(context, peoplePage, loadMoreView);
        this.positionMapper = positionMapper;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.row_professional_layout, parent, false);
        return new RapportViewHolder (view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof RapportViewHolder)
        {
            Rapport rapport = rapports.getItems2().get(position);

            RapportViewHolder rapportVH = (RapportViewHolder)holder;

            // Builds the name in the colour 0xFF2875A7. With first name "A" and last name "B" it
            // shows "A B"; with only "B" it shows "B"; with neither, the text is cleared so a
            // recycled row does not keep an old name.
            if(!TextUtils.isEmpty(rapport.getFirstName()) && !TextUtils.isEmpty(rapport.getLastName())) {
                StyledTextBuilder styledText = new StyledTextBuilder();
                styledText.appendSpans(rapport.getFirstName() + " " + rapport.getLastName(),
                        new ForegroundColorSpan(0xFF2875A7));
                rapportVH.name.setText(styledText);

            }
            else if(!TextUtils.isEmpty(rapport.getFirstName()) || !TextUtils.isEmpty(rapport.getLastName())) {
                StyledTextBuilder styledText = new StyledTextBuilder();

                styledText.appendSpans(!TextUtils.isEmpty(rapport.getFirstName()) ? rapport.getFirstName() : rapport.getLastName(),
                        new ForegroundColorSpan(0xFF2875A7));
                rapportVH.name.setText(styledText);
            }
            else {
                rapportVH.name.setText("");
            }

            // Designation takes priority and extra info is the fallback. The exact text "null"
            // counts as absent for both.
            if (!TextUtils.isEmpty(rapport.getDesignation()) && !rapport.getDesignation().equals("null")) {
                rapportVH.designation.setVisibility(View.VISIBLE);
                rapportVH.designation.setText(rapport.getDesignation());
            } else if (!TextUtils.isEmpty(rapport.getExtraInfo()) && !rapport.getExtraInfo().equals("null")) {
                rapportVH.designation.setVisibility(View.VISIBLE);
                rapportVH.designation.setText(rapport.getExtraInfo());
            } else {
                rapportVH.designation.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(rapport.getCompanyName()) && !rapport.getCompanyName().equals("null")) {
                rapportVH.company.setVisibility(View.VISIBLE);
                rapportVH.company.setText(rapport.getCompanyName());
            } else {
                rapportVH.company.setVisibility(View.GONE);
            }

            rapportVH.profileImage.setThumbnailImageForUser(rapport);

            // Rows for other users get action buttons; the current user's own row shows only the
            // label "You". equals is called on the row's id, so getUserId() must not return null.
            if(! rapport.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {

                // A recycled row may have hidden this button for the current user's own entry
                rapportVH.confidentialOptionsButton.setVisibility(View.VISIBLE);

                // Each of these four statuses shows the build layout with the suggestion button,
                // which sends a new rapport request.
                if (rapport.getRapportStatus().equals(Rapport.statusCancelled) || rapport.getRapportStatus().equals(Rapport.statusRemoved)
                        || rapport.getRapportStatus().equals(Rapport.statusNoRelation) || rapport.getRapportStatus().equals(Rapport.statusDeleted)) {


                    rapportVH.buildOptionsLayout.setVisibility(View.VISIBLE);
                    rapportVH.suggestionAcceptButton.setVisibility(View.VISIBLE);
                    rapportVH.requestOptionsLayout.setVisibility(View.GONE);
                    rapportVH.requestSentOptionsLayout.setVisibility(View.GONE);
                    rapportVH.confidentialOptionsLayout.setVisibility(View.GONE);

                } else if (rapport.getRapportStatus().equals(Rapport.statusPending)) {

                    rapportVH.buildOptionsLayout.setVisibility(View.GONE);
                    rapportVH.confidentialOptionsLayout.setVisibility(View.GONE);

                    // Pending: the initiator sees the sent-request options (which lead to
                    // cancelling), and the receiver sees the accept and request options.
                    if (rapport.isInitiator()) {
                        rapportVH.requestSentOptionsLayout.setVisibility(View.VISIBLE);
                        rapportVH.requestOptionsLayout.setVisibility(View.GONE);
                    } else {
                        rapportVH.requestSentOptionsLayout.setVisibility(View.GONE);
                        rapportVH.requestOptionsLayout.setVisibility(View.VISIBLE);
                    }

                } else if (rapport.getRapportStatus().equals(Rapport.statusDecideLater)) {
                    rapportVH.buildOptionsLayout.setVisibility(View.GONE);
                    rapportVH.requestSentOptionsLayout.setVisibility(View.GONE);
                    rapportVH.confidentialOptionsLayout.setVisibility(View.GONE);
                    rapportVH.requestOptionsLayout.setVisibility(View.VISIBLE);

                } else if (rapport.getRapportStatus().equals(Rapport.statusRequestDenied)) {
                    rapportVH.buildOptionsLayout.setVisibility(View.GONE);
                    rapportVH.requestSentOptionsLayout.setVisibility(View.GONE);
                    rapportVH.requestOptionsLayout.setVisibility(View.GONE);
                    rapportVH.confidentialOptionsLayout.setVisibility(View.GONE);
                } else if (rapport.getRapportStatus().equals(Rapport.statusConfirmed)) {
                    rapportVH.buildOptionsLayout.setVisibility(View.GONE);
                    rapportVH.requestSentOptionsLayout.setVisibility(View.GONE);
                    rapportVH.requestOptionsLayout.setVisibility(View.GONE);
                    rapportVH.confidentialOptionsLayout.setVisibility(View.VISIBLE);

                    if (rapport.isConfidential()) {
                        rapportVH.type.setText(context.getString(R.string.txt_confidential_rapport));
                    } else {
                        rapportVH.type.setText(context.getString(R.string.txt_rapport));
                    }
                }

                // Each button carries its row index so the shared onClick knows which row it
                // belongs to. The tag is reset on every bind because holders are recycled to other
                // positions.
                rapportVH.suggestionAcceptButton.setTag(R.integer.rapport_list_tag_key_index, position);
                rapportVH.optionsButton.setTag(R.integer.rapport_list_tag_key_index, position);
                rapportVH.requestAcceptButton.setTag(R.integer.rapport_list_tag_key_index, position);
                rapportVH.requestOptionsButton.setTag(R.integer.rapport_list_tag_key_index, position);
                rapportVH.confidentialOptionsButton.setTag(R.integer.rapport_list_tag_key_index, position);
                rapportVH.requestSentOptionsButton.setTag(R.integer.rapport_list_tag_key_index, position);

                // The adapter itself listens to all six buttons; onClick tells them apart by view
                // id.
                rapportVH.suggestionAcceptButton.setOnClickListener(this);
                rapportVH.optionsButton.setOnClickListener(this);
                rapportVH.requestAcceptButton.setOnClickListener(this);
                rapportVH.requestOptionsButton.setOnClickListener(this);
                rapportVH.confidentialOptionsButton.setOnClickListener(this);
                rapportVH.requestSentOptionsButton.setOnClickListener(this);

            } else {
                // The current user's own row keeps the confidential layout visible only for the
                // "You" type label, with its options button hidden.
                rapportVH.requestOptionsLayout.setVisibility(View.GONE);
                rapportVH.buildOptionsLayout.setVisibility(View.GONE);
                rapportVH.requestSentOptionsLayout.setVisibility(View.GONE);
                rapportVH.confidentialOptionsLayout.setVisibility(View.VISIBLE);
                rapportVH.confidentialOptionsButton.setVisibility(View.GONE);

                rapportVH.type.setText("You");
            }
        } else if(holder instanceof FooterViewHolder)
        {
            bindFooter((FooterViewHolder)holder, position);
        }
    }

    /**
     * The options buttons open a dialog, while the two accept buttons send a request straight
     * away. In each case selectedPosition is taken from the tag before any callback is created.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnOptions:
                // btnOptions belongs to the build layout, so it opens the suggestion popup.
                showSuggestionOptions((Integer) view.getTag(R.integer.rapport_list_tag_key_index));
                break;

            case R.id.btnRequestOptions:
                showDeleteOptions((Integer) view.getTag(R.integer.rapport_list_tag_key_index));
                break;

            // Sends a plain rapport request. RapportRequestCallback(false) records the row as not
            // confidential on success.
            case R.id.btnRapportSuggestionAccept: {
                selectedPosition = (Integer)view.getTag(R.integer.rapport_list_tag_key_index);
                showProgress();
                JSONObject options = ApiRequests.sendRapportRequest(rapports.getItems2().get(selectedPosition).getUserId(), false);
                new ApiRequest<JSONObject>(context, options, "whereis", new RapportRequestCallback(false));
                break;
            }

            // Accepting from the row: pendingStatus is set to confirmed before acceptRequest
            // builds RapportActionCallback, which copies it. acceptRequest is called with false,
            // so the accepted rapport is not confidential.
            case R.id.btnRapportRequestAccept:
                selectedPosition = (Integer) view.getTag(R.integer.rapport_list_tag_key_index);
                pendingStatus = Rapport.statusConfirmed;
                showProgress();
                acceptRequest(false);
                break;

            case R.id.btnConfidentialOptions:
                showConfidentialOptions((Integer) view.getTag(R.integer.rapport_list_tag_key_index));
                break;

            case R.id.btnRequestSentOptions:
                showCancelOptions((Integer) view.getTag(R.integer.rapport_list_tag_key_index));
                break;
        }
    }

    /**
     * Popup for a person offering a confidential request, with the hide row always hidden.
     * RapportRequestCallback copies selectedPosition when the confidential row is tapped, not when
     * the popup opens.
     */
    private void showSuggestionOptions(int position) {
        final Rapport rapport = rapports.getItems2().get(position);
        selectedPosition = position;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View clickView = inflater.inflate(R.layout.popup_rapport_request_send_more, null);

        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();

        TableRow confidentialRow = (TableRow)clickView.findViewById(R.id.tr_build_confidential_rapport);
        TableRow hideRapportRow = (TableRow)clickView.findViewById(R.id.tr_hide_rapport);

        hideRapportRow.setVisibility(View.GONE);

        // The label's format string receives the person's first name.
        String confidentialNote  = String.format(context.getResources().getString(R.string.rapport_request_confidential_label), rapport.getFirstName());
        TextView tvConfidentialNote = (TextView)clickView.findViewById(R.id.rapport_suggestion_confidential_note);
        tvConfidentialNote.setText(confidentialNote);

        CircularImageView ivConfidential = (CircularImageView)clickView.findViewById(R.id.iv_rapport_suggestion_confidential);
        // A search row carries the thumbnail only (its profile image is null, which the loader
        // cannot take).
        imageLoader.get(rapport.getThumbnailUrl(), ImageLoader.getImageListener(ivConfidential,
                R.drawable.wb_logo_greyed,
                R.drawable.wb_logo_greyed));

        // Sends the request with confidential true, so on success RapportRequestCallback stores
        // the rapport as confidential, then closes the popup.
        confidentialRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject options = ApiRequests.sendRapportRequest(rapport.getUserId(), true);
                new ApiRequest<JSONObject>(context, options, "whereis", new RapportRequestCallback(true));
                dialog.dismiss();
            }
        });
        dialog.setContent(clickView);
        dialog.show(((Activity)context).getFragmentManager(), "");
    }

    /**
     * Two choices for a received request: option 0 accepts with confidentiality, and option 1
     * deletes the request. Each sets pendingStatus first, because RapportActionCallback copies it
     * inside acceptRequest or deleteRequest.
     */
    private void showDeleteOptions(int position) {
        final Rapport rapport = rapports.getItems2().get(position);
        this.selectedPosition = position;

        String confidentialNote  = String.format(context.getResources().getString(R.string.rapport_request_delete_note), rapport.getFirstName());

        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
        OptionsLayoutBuilder optionsLayoutBuilder = new OptionsLayoutBuilder(context);
        // The first option carries the thumbnail URL; the delete option has none.
        View popupView = optionsLayoutBuilder.createLayout(new OptionsLayoutBuilder.OptionItem("Accept with confidentiality",
                        context.getString(R.string.rapport_request_confidential_label, rapport.getFirstName()), rapport.getThumbnailUrl()),
                new OptionsLayoutBuilder.OptionItem("Delete Request", confidentialNote));
        optionsLayoutBuilder.setListener(new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {


                // position here is the index of the tapped option in the popup and shadows the row
                // index. The row comes from selectedPosition, set above.
                switch (position){
                    case 0:
                        pendingStatus = Rapport.statusConfirmed;
                        acceptRequest(true);
                        dialog.dismiss();
                        break;
                    case 1:
                        pendingStatus = Rapport.statusDeleted;
                        deleteRequest();
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.setContent(popupView);
        dialog.show(((Activity)context).getFragmentManager(), "");
    }

    /**
     * One option, cancelling the user's own sent request. The row then takes the cancelled status,
     * which binds to the build layout again.
     */
    private void showCancelOptions(int position) {
        final Rapport rapport = rapports.getItems2().get(position);
        selectedPosition = position;

        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();

        String cancelRequestString = context.getString(R.string.team_request_owner_name,rapport.getFirstName());

        OptionsLayoutBuilder optionsLayoutBuilder = new OptionsLayoutBuilder(context);
        View popupView = optionsLayoutBuilder.createLayout(new OptionsLayoutBuilder.OptionItem("Cancel your request", cancelRequestString ));
        optionsLayoutBuilder.setListener(new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {

                switch (position){
                    case 0:
                        pendingStatus = Rapport.statusCancelled;
                        cancelRequest();
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.setContent(popupView);
        dialog.show(((Activity)context).getFragmentManager(), "");

    }

    /**
     * Offers one option that flips confidentiality. The title, the note and the presence of the
     * thumbnail depend on the current flag, and the thumbnail appears only when making the rapport
     * confidential.
     */
    private void showConfidentialOptions(int position) {
        final Rapport rapport = rapports.getItems2().get(position);
        selectedPosition = position;

        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
        OptionsLayoutBuilder optionsLayoutBuilder = new OptionsLayoutBuilder(context);

        // Captured when the popup opens, so a tap requests the opposite of what the row held at
        // that moment.
        final boolean confidential = rapport.isConfidential();

        final String confidentialTitle;
        if(!confidential)
            confidentialTitle = context.getString(R.string.make_confidential);
        else
            confidentialTitle = context.getString(R.string.remove_confidentiality);

        String confidentialNote;
        if(!confidential)
            confidentialNote = context.getString(R.string.rapport_request_confidential_label, rapport.getFirstName());
        else
            confidentialNote = context.getString(R.string.rapport_request_unconfidential_label, rapport.getFirstName());

        View popupView;
        if(!confidential) {
            popupView = optionsLayoutBuilder.createLayout(new OptionsLayoutBuilder.OptionItem(confidentialTitle, confidentialNote, rapport.getThumbnailUrl()));
        }
        else {
            popupView = optionsLayoutBuilder.createLayout(new OptionsLayoutBuilder.OptionItem(confidentialTitle, confidentialNote));
        }

        optionsLayoutBuilder.setListener(new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position){
                    case 0:
                        setConfidential(!confidential);
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.setContent(popupView);
        dialog.show(((Activity)context).getFragmentManager(), "");
    }

    /**
     * Sends an "accept" status change for the row at selectedPosition. The confidential argument
     * goes to the server and is also what RapportActionCallback stores on success. Callers set
     * selectedPosition and pendingStatus first.
     */
    public void acceptRequest(boolean confidential) {
        showProgress();
        String user_id = rapports.getItems2().get(selectedPosition).getUserId();
        RapportStatusRequest request = new RapportStatusRequest(context, new RapportActionCallback(confidential));
        request.changeStatus(user_id, "accept", confidential);
    }

    /**
     * Sends "delete_request" for the row at selectedPosition. On success the row takes
     * pendingStatus with confidential false.
     */
    public void deleteRequest(){
        showProgress();
        String user_id =  rapports.getItems2().get(selectedPosition).getUserId();
        RapportStatusRequest request = new RapportStatusRequest(context, new RapportActionCallback(false));
        request.changeStatus(user_id,"delete_request",false);
    }

    /**
     * Sends "cancel_request" for the row at selectedPosition. It does not call showProgress
     * itself, unlike the other two status changes.
     */
    public void cancelRequest(){
        String user_id =  rapports.getItems2().get(selectedPosition).getUserId();
        RapportStatusRequest request = new RapportStatusRequest(context, new RapportActionCallback(false));
        request.changeStatus(user_id, "cancel_request", false);
    }

    /**
     * Asks the server to set the rapport type for the row at selectedPosition.
     * ConfidentialCallback then toggles the local flag rather than storing this argument.
     */
    private void setConfidential(boolean confidential) {
        showProgress();

        ApiRequests.setRapportType(
                context,
                rapports.getItems2().get(selectedPosition).getUserId(),
                confidential, new ConfidentialCallback());
    }

    /**
     * Result of a new rapport request. A rapport_status of confirmed is stored as confirmed with
     * initiator false. Any other value, including a missing key (optString gives ""), is stored as
     * pending with initiator true, so the row then shows the sent-request options.
     */
    private class RapportRequestCallback implements ResponseCallback {

        boolean confidential;
        /**
         * The field initializer runs when the callback is constructed, fixing the row index for
         * the whole request.
         */
        int position = selectedPosition;

        public RapportRequestCallback(boolean confidential) {
            this.confidential = confidential;
        }

        @Override
        public void onError(Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(Object output) {
            handleSuccess((JSONObject) output);
        }

        public void handleSuccess(JSONObject response) {
            // optString yields an empty message when the response has no "message" key.
            dialogHelper.showSuccess(response.optString("message"));
            hideProgress();

            if (response.optString("rapport_status").equals(Rapport.statusConfirmed)) {
                rapports.getItems2().get(position).setRapportStatus(Rapport.statusConfirmed);
                rapports.getItems2().get(position).setInitiator(false);
            } else {
                rapports.getItems2().get(position).setRapportStatus(Rapport.statusPending);
                rapports.getItems2().get(position).setInitiator(true);
            }

            rapports.getItems2().get(position).setConfidential(confidential);
            // Rebinding all rows lets the status-driven layouts update for the changed row.
            notifyDataSetChanged();
        }

        public void handleError(ApiError error) {
            Log.d("problem sending request", error.message);
            hideProgress();
            dialogHelper.showErrorMessage("Error", error.message);
        }
    }

    /**
     * Result of accept, delete or cancel. On success the row takes the status and confidential
     * flag captured at construction. For example, deleteRequest after showDeleteOptions stores
     * statusDeleted with false, which binding maps to the build layout.
     */
    private class RapportActionCallback implements ResponseCallback{

        boolean confidential;
        int position = selectedPosition;
        String status = pendingStatus;

        public RapportActionCallback(boolean confidential){
            this.confidential = confidential;
        }

        @Override
        public void onError(Object error) {
            handleError((ApiError)error);
        }

        @Override
        public void onSuccess(Object output) {
            // The cast means this request's success output must be a String message.
            handleSuccess((String) output);
        }

        public void handleSuccess(String message){
            dialogHelper.showSuccess(message);
            hideProgress();
            rapports.getItems2().get(position).setConfidential(confidential);
            rapports.getItems2().get(position).setRapportStatus(status);
            notifyDataSetChanged();
        }

        public void handleError(ApiError error){
            Log.d("problem sending request", error.message);
            hideProgress();
            dialogHelper.showErrorMessage("Error", error.message);
        }
    }

    /**
     * Result of setConfidential. It picks the success message from the flag before toggling, so a
     * row that was confidential gets the removal message and then becomes non-confidential.
     */
    private class ConfidentialCallback implements ResponseCallback {
        /**
         * Copied from selectedPosition when setConfidential creates the callback.
         */
        int position = selectedPosition;

        @Override
        public void onError(Object error) {
            handleError((ApiError)error);
        }

        @Override
        public void onSuccess(Object output) {
            handleSuccess((JSONObject) output);
        }

        public void handleSuccess(JSONObject response) {
            hideProgress();
            try {
                // getString throws JSONException when "message" is missing. In that case the row
                // stays unchanged and the exception is only printed.
                if(response.getString("message")!=null) {
                    Rapport rapport = rapports.getItems2().get(position);

                    if(rapport.isConfidential())
                        dialogHelper.showSuccess("You removed confidentiality of this rapport");
                    else
                        dialogHelper.showSuccess("You now share a confidential rapport with "
                                + rapport.getFirstName());

                    rapport.setConfidential(!rapport.isConfidential());

                    notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows the error text alone, without the "Error" title the other callbacks use.
         */
        public void handleError(ApiError error) {
            hideProgress();
            dialogHelper.showErrorText(error.message);
        }
    }

    /**
     * Reuses the single ProgressDialog built in the constructor, so its message is set again on
     * every call.
     */
    private void showProgress() {
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    private void hideProgress() {
        progressDialog.dismiss();
    }
}
