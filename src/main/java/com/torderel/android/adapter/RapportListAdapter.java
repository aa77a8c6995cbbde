/*
 * Backs a list view that shows either rapport requests (mode 0, taken from a PersonPage) or
 * rapport suggestions (mode 1, taken from a RapportSuggestionList), inflating and binding a new
 * row for each position. Row buttons and popup menus start network actions: accept, delete,
 * cancel, send or toggle confidentiality. Each action stores the tapped row in selectedPosition,
 * shows the shared progress dialog and issues a request. Its callback later reads
 * selectedPosition, changes flags on that row's model object and calls notifyDataSetChanged, so
 * the next getView redraws the row with a status label instead of buttons. Because every callback
 * reads the single selectedPosition when the response arrives, that field must still point at the
 * acted-on row by then.
 */
package com.torderel.android.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.equiis.collaborator.R;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.RapportStatusRequest;
import com.torderel.android.db.User2;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.RapportSuggestion;
import com.torderel.android.model.RapportSuggestionList;
import com.torderel.android.ui.OptionsLayoutBuilder;
import com.torderel.android.ui.OptionsLayoutBuilder.OnItemClickListener;
import com.torderel.android.ui.OptionsLayoutBuilder.OptionItem;
import com.torderel.android.ui.activity.WBTabAnimationActivity;
import com.torderel.android.ui.callbacks.ActionHandler;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.AnchoredDialogFragment;
import com.torderel.android.ui.view.CircularImageView;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.StyledTextBuilder;

import java.util.ArrayList;
import java.util.IdentityHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RapportListAdapter extends BaseAdapter {
    /**
     * Suggestion data for mode 1. In mode 0 the constructor fills it with a freshly constructed
     * list, so neither list field is null in either mode.
     */
    private RapportSuggestionList suggestions;
    private PersonPage rapportRequests;
    private ImageLoader imageLoader;
    /**
     * Index of the row the latest action targets, written just before each request is sent and
     * read back by the response callbacks. It indexes the request list or the suggestion list,
     * depending on which action set it.
     */
    private int selectedPosition;
    private Activity activity;
    private SnackbarHelper messageDialog;
    private final String TAG = getClass().getSimpleName();
    private ActionHandler rapportListener;
    /**
     * Reassigned on every bindSuggestionRow call, so these two fields only ever point at the views
     * of the most recently bound suggestion row.
     */
    private TextView designationView;
    private TextView companyView;
    /**
     * 0 shows request rows and 1 shows suggestion rows. It is fixed by whichever public
     * constructor is used and never changed afterwards.
     */
    private int mode;
    private ProgressDialog progressDialog;
    /**
     * Server error text per suggestion, recorded when sending a request fails and shown by
     * bindSuggestionRow. Lookups compare keys with ==, so a message is found only for the exact
     * object instance that was stored; a suggestion object replaced by an equal copy loses its
     * message.
     */
    private final IdentityHashMap<RapportSuggestion, String> failureMessages = new IdentityHashMap<RapportSuggestion, String>();

    /**
     * Shared setup for both modes. The fragment must already be attached, because the activity it
     * returns is needed as the context for the snackbar helper and the progress dialog and for
     * inflating rows later.
     */
    private RapportListAdapter(Fragment fragment) {
        activity = fragment.getActivity();
        messageDialog = new SnackbarHelper(activity);
        progressDialog = new ProgressDialog(activity);
        imageLoader = WBApplication.getInstance().getImageLoader();
    }

    /**
     * Request mode. The fragment must implement ActionHandler or the cast throws
     * ClassCastException; its loadPeopleFirstPage is called after a successful accept, delete or
     * cancel.
     */
    public RapportListAdapter(Fragment fragment, PersonPage requests) {
        this(fragment);
        rapportListener = (ActionHandler) fragment;
        rapportRequests = requests;
        mode = 0;
        suggestions = new RapportSuggestionList();
    }

    /**
     * Suggestion mode. rapportListener stays null here, which works only because the callbacks
     * that use it are reached from request rows alone.
     */
    public RapportListAdapter(Fragment fragment, RapportSuggestionList suggestions) {
        this(fragment);
        this.suggestions = suggestions;
        mode = 1;
        rapportRequests = new PersonPage();
    }

    /**
     * Any mode other than 0 falls through to the suggestion list, so getCount and getItem follow
     * the same choice as getView.
     */
    private ArrayList getActiveList() {
        return mode == 0 ?
                rapportRequests.items : suggestions.suggestions;
    }

    @Override
    public int getCount() {
        return getActiveList().size();
    }

    @Override
    public Object getItem(int position) {
        return getActiveList().get(position);
    }

    /**
     * Every row reports id 0, and hasStableIds returns false, so the list cannot match rows across
     * data changes by id.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * A new row is inflated on every call and convertView is never reused, so each row is rebuilt
     * from the current flags on its model object. That rebuild is how the status changes made in
     * the callbacks become visible.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = null;
        if (mode == 0) {
            final Rapport rapport = rapportRequests.items.get(position);
            v = inflater.inflate(R.layout.list_item_rapport_request, null);

            bindRequestRow(position, v, inflater, rapport);
        } else if (mode == 1) {
            final RapportSuggestion suggestion = suggestions.suggestions.get(position);
            v = inflater.inflate(R.layout.row_rapport_suggestions, null);

            bindSuggestionRow(position, v, inflater, suggestion);
        }
        return v;
    }

    /**
     * Tapping the row opens the user's profile. The accept button sends a plain request, and the
     * more button opens either the confidentiality toggle (for a confirmed rapport) or a
     * send/cancel popup. The label is then chosen from the suggestion's state, and a failure state
     * overrides all of it at the end.
     */
    private void bindSuggestionRow(final int position, View v, final LayoutInflater inflater, final RapportSuggestion suggestion) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openUserProfile(suggestion.getAlias(), true, activity);
            }
        });

        designationView = (TextView) v.findViewById(R.id.wb_suggestrapport_designation);
        companyView = (TextView) v.findViewById(R.id.wb_suggestrapport_company);
        final Button more = (Button) v.findViewById(R.id.btn_rapport_suggestion_more);
        Button accept = (Button) v.findViewById(R.id.btn_rapport_suggestion_accept);

        // hidden becomes true once a request has been sent for this suggestion, so accept is
        // offered only while nothing is pending.
        accept.setVisibility(suggestion.hidden ? View.GONE : View.VISIBLE);

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest(position, false);
            }
        });

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
                // For a confirmed rapport the toggle dialog replaces the send options, and the
                // dialog created above is left unused.
                if (suggestion.getRapportStatus() != null && suggestion.getRapportStatus().equals(Rapport.statusConfirmed)) {
                    showConfidentialityDialog(position);
                } else {
                    View popup;
                    // No request sent yet: the popup offers sending it as confidential, and the
                    // hide row is removed from that layout.
                    if (!suggestion.hidden) {
                        popup = inflater.inflate(R.layout.popup_rapport_request_send_more, null);
                        TableRow tr_confidential = (TableRow) popup.findViewById(R.id.tr_build_confidential_rapport);
                        TableRow tr_hide_rapport = (TableRow) popup.findViewById(R.id.tr_hide_rapport);
                        tr_hide_rapport.setVisibility(View.GONE);
                        TextView rapport_suggestion_confidential_note = (TextView) popup.findViewById(R.id.rapport_suggestion_confidential_note);
                        rapport_suggestion_confidential_note.setText(String.format(activity.getResources().getString(R.string.rapport_request_confidential_label), suggestions.suggestions.get(position).getFirstName()));
                        CircularImageView rapport_suggestion_confidential = (CircularImageView) popup.findViewById(R.id.iv_rapport_suggestion_confidential);

                        // Volley's ImageLoader shows the greyed logo both while loading and if the
                        // thumbnail fails to load.
                        imageLoader.get(suggestions.suggestions.get(position).getThumbnailUrl(), ImageLoader.getImageListener(rapport_suggestion_confidential, R.drawable.wb_logo_greyed, R.drawable.wb_logo_greyed));

                        tr_confidential.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendRequest(position, true);
                                dialog.dismiss();
                            }
                        });
                    } else {
                        OptionsLayoutBuilder builder = new OptionsLayoutBuilder(activity);
                        // A request is already pending, so the only option, at index 0, cancels
                        // it.
                        popup = builder.createLayout(new OptionItem("Cancel rapport request"));
                        builder.setListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(int which) {
                                switch (which) {
                                    case 0:
                                        dialog.dismiss();
                                        selectedPosition = position;
                                        // selectedPosition is set first because
                                        // SendRequestCallback reads it. Its constructor shows the
                                        // progress dialog. On success the flags (false, false)
                                        // reset hidden and confidential3, so the row offers accept
                                        // again.
                                        new RapportStatusRequest(activity, new SendRequestCallback(false, false)).changeStatus(suggestion.getUserId(), "cancel_request");
                                        break;
                                }
                            }
                        });

                        dialog.setContent(popup);
                    }

                    dialog.setContent(popup);
                    dialog.show(activity.getFragmentManager(), "");
                }
            }
        });

        TextView label = (TextView) v.findViewById(R.id.wb_suggestrapport_name);
        ThumbnailImageView thumbnail = (ThumbnailImageView) v.findViewById(R.id.rapport_suggestion_img_thumbnail);

        // Holds the full name, first and last joined by one space, used as the label of a row
        // whose request has not been sent.
        String designation = suggestion.getFirstName() + " " + suggestion.getLastName();
        // An empty designation or company hides that line instead of leaving an empty gap in the
        // row.
        if (suggestion.getDesignation().isEmpty()) {
            designationView.setVisibility(View.GONE);
        } else {
            designationView.setVisibility(View.VISIBLE);
            designationView.setText(suggestion.getDesignation());
        }
        if (suggestion.getCompanyName().isEmpty()) {
            companyView.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
            companyView.setText(suggestion.getCompanyName());
        }
        // For a sent request the label prefix is chosen in priority order: confirmed status first,
        // then a confidential send (confidential3), then a plain send. The first name is appended
        // after it in a coloured span, and both detail lines are hidden.
        if (suggestion.hidden) {
            StyledTextBuilder labelLabel = new StyledTextBuilder();
            if (suggestion.getRapportStatus() != null && suggestion.getRapportStatus().equals(Rapport.statusConfirmed)) {
                labelLabel.append(activity.getString(R.string.rapport_confirmed));
            } else if (suggestion.confidential3) {
                labelLabel.append(activity.getString(R.string.you_sent_confidential_rapport_request));
            } else {
                labelLabel.append(activity.getString(R.string.you_sent_rapport_request));
            }

            companyView.setVisibility(View.GONE);
            designationView.setVisibility(View.GONE);

            labelLabel.appendSpans(suggestion.getFirstName(), new ForegroundColorSpan(0xFF2875A7));

            label.setText(labelLabel);
        } else {
            // A row with no request sent shows only the coloured full name on one line.
            StyledTextBuilder labelText = new StyledTextBuilder();
            labelText.appendSpans(designation, new ForegroundColorSpan(0xFF2875A7));
            label.setText(labelText);
            label.setSingleLine(true);
        }
        // Checked last so it overrides every visibility and label choice above. It shows the
        // stored failure message, or RapportSuggestion.defaultIndex when none was recorded, hides
        // all buttons and detail lines, and lets the text wrap to three lines with an ellipsis.
        if (suggestion.getWittyUrlValue()) {
            StyledTextBuilder labelLabel = new StyledTextBuilder();
            String failureMessage = failureMessages.get(suggestion);
            labelLabel.append(failureMessage != null ? failureMessage : RapportSuggestion.defaultIndex);
            companyView.setVisibility(View.GONE);
            designationView.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            accept.setVisibility(View.GONE);

            label.setText(labelLabel);
            label.setMaxLines(3);
            label.setSingleLine(false);
            label.setEllipsize(TextUtils.TruncateAt.END);
        }
        thumbnail.setThumbnailImageForUser(suggestion);
    }

    /**
     * The state flags are tested in a fixed order, and only the first true one decides the row:
     * spareFlag8 (the server's stale-request message), then spareFlag4 (accepted, with spareFlag5
     * for confidential), then spareFlag6 (deleted), then spareFlag7 (cancelled). Only after those
     * does rapportStatus decide between responding and a sent request.
     */
    private void bindRequestRow(final int position, View v, final LayoutInflater inflater, final Rapport rapport) {
        TextView label = (TextView) v.findViewById(R.id.rapport_request_label);
        ThumbnailImageView thumbnail = (ThumbnailImageView) v.findViewById(R.id.rapport_request_img_thumbnail);
        final Button more = (Button) v.findViewById(R.id.btn_rapport_request_more);
        Button accept = (Button) v.findViewById(R.id.btn_rapport_request_accept);

        // First name captured once for the labels and for the delete note built inside the click
        // listener.
        String labelText = rapportRequests.items.get(position)
                .getFirstName();
        // These defaults stay in place for any status no branch below handles, including
        // "confirmed", so such rows show "Options" with accept hidden.
        accept.setVisibility(View.GONE);
        label.setText("Options");

        thumbnail.setThumbnailImageForUser(rapport);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.openUserProfile(rapport.getAlias(), true, activity);
            }
        });

        // After a stale-request error the server's message replaces the label and both buttons are
        // hidden, so no further action can be started on the row.
        if (rapport.spareFlag8) {
            label.setText(rapport.spareStatus);
            accept.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
        } else if (rapport.spareFlag4) {
            StyledTextBuilder builder = new StyledTextBuilder();
            if (rapport.spareFlag5) {
                builder.append("You now share a confidential rapport with ");
                builder.appendSpans(labelText, new ForegroundColorSpan(0xFF2875A7));
                label.setText(builder);
                thumbnail.setImageViewShape(1);
            } else {
                builder.append("You and ");
                builder.appendSpans(labelText, new ForegroundColorSpan(0xFF2875A7));
                builder.append(" now share a rapport");
                label.setText(builder);
            }
            more.setVisibility(View.GONE);
        } else if (rapport.spareFlag6) {
            label.setText("Request deleted");
            more.setVisibility(View.GONE);
        } else if (rapport.spareFlag7) {
            label.setText("Your rapport request was cancelled");
            accept.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
        } else if (rapport.rapportStatus.equals("pending") || rapport.rapportStatus.equals("decide_later")) {
            // initiator2 false means the user answers someone else's request, so accept is shown.
            // Otherwise the row is the user's own outgoing request and only offers cancelling.
            if (!rapport.initiator2) {
                accept.setVisibility(View.VISIBLE);
                StyledTextBuilder label_text = new StyledTextBuilder();
                label_text.append("Respond to ");
                label_text.appendSpans(rapport.getFirstName() + "'s", new ForegroundColorSpan(0xFF2875A7));
                label_text.append(" rapport request");
                label.setText(label_text);
                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String deleteNote = String.format(activity.getResources().getString(R.string.rapport_request_delete_note), labelText);

                        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();

                        OptionsLayoutBuilder builder = new OptionsLayoutBuilder(activity);
                        // The option order fixes the indices handled below: 0 accepts with
                        // confidentiality and 1 deletes the request.
                        View popup = builder.createLayout(new OptionItem("Accept with confidentiality",
                                activity.getString(R.string.rapport_request_confidential_label, labelText), rapport.getThumbnailUrl()),
                                new OptionItem("Delete request", deleteNote));
                        builder.setListener(new OnItemClickListener() {

                            @Override
                            public void onItemClick(int which) {
                                switch (which) {
                                    case 0:
                                        acceptRequest(position, v, true);
                                        dialog.dismiss();
                                        break;
                                    case 1:
                                        deleteRequest(position, v);
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });


                        dialog.setContent(popup);
                        dialog.show(activity.getFragmentManager(), "");
                    }
                });
                accept.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Plain accept: confidential is false, so on success spareFlag5 is false
                        // and the row reads "You and … now share a rapport".
                        acceptRequest(position, v, false);
                    }
                });
            } else {
                accept.setVisibility(View.GONE);

                StyledTextBuilder labeltxt = new StyledTextBuilder();
                labeltxt.append(activity.getString(R.string.you_sent_rapport_request));
                labeltxt.appendSpans(rapport.getFirstName(), new ForegroundColorSpan(0xFF2875A7));
                label.setText(labeltxt);

                more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shadows the outer labelText; this one is the note shown under the cancel
                        // option.
                        String labelText = activity.getString(R.string.team_request_owner_name, rapport.getFirstName());
                        OptionsLayoutBuilder builder = new OptionsLayoutBuilder(activity);
                        View list = builder.createLayout(new OptionItem("Cancel your request", labelText));

                        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
                        builder.setListener(new OnItemClickListener() {

                            @Override
                            public void onItemClick(int which) {
                                switch (which) {
                                    case 0:
                                        cancelRequest(position);
                                        dialog.dismiss();
                                        break;
                                    case 1:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                        dialog.setContent(list);
                        dialog.show(activity.getFragmentManager(), "");
                    }
                });
            }
        } else if (rapport.rapportStatus.equals("confirmed")) {

        }
    }

    /**
     * The title, note and thumbnail depend on the suggestion's current confidentiality: the
     * thumbnail is shown only when offering to make the rapport confidential. selectedPosition is
     * set here because setConfidential and its callback read it instead of taking the position.
     */
    private void showConfidentialityDialog(int position) {
        final RapportSuggestion suggestion = (RapportSuggestion) suggestions.getSuggestions().get(position);
        selectedPosition = position;
        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
        OptionsLayoutBuilder builder = new OptionsLayoutBuilder(activity);

        boolean confidential = suggestion.isConfidential();
        String title = confidential ? activity.getString(R.string.remove_confidentiality) : activity.getString(R.string.make_confidential);
        String labeltext = confidential ? activity.getString(R.string.rapport_request_unconfidential_label, suggestion.getFirstName())
                : activity.getString(R.string.rapport_request_confidential_label, suggestion.getFirstName());

        View view = builder.createLayout(confidential ? new OptionItem(title, labeltext) : new OptionItem(title, labeltext,
                suggestion.getThumbnailUrl()));
        builder.setListener(new OnItemClickListener() {

            @Override
            public void onItemClick(int which) {
                switch (which) {
                    case 0:
                        // Sends the opposite of the current flag. The local flag is flipped only
                        // after the server answers, in ToggleConfidentialityCallback.onToggled.
                        setConfidential(!confidential);
                        dialog.dismiss();
                        break;
                }
            }
        });
        dialog.setContent(view);
        dialog.show(activity.getFragmentManager(), "");
    }

    /**
     * Reads the target user from the suggestion at selectedPosition, so showConfidentialityDialog
     * must have run first for the same row.
     */
    private void setConfidential(boolean confidential) {
        showProgress();
        ApiRequests.setRapportType(activity, ((RapportSuggestion) suggestions.getSuggestions().get(selectedPosition)).getUserId(), confidential, new ToggleConfidentialityCallback());
    }

    private void showProgress() {
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();
    }

    private void hideProgress() {
        progressDialog.dismiss();
    }

    /**
     * Accepts an incoming request, optionally as confidential. On success the user is saved to the
     * local database through User2. spareFlag4 and spareFlag5 are set so the row shows the "now
     * share" text, requestCount drops by one and the fragment reloads its first page. The view
     * parameter is not used.
     */
    public void acceptRequest(final int position, View view, final boolean confidential) {
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

        selectedPosition = position;
        new RapportStatusRequest(activity, new ResponseCallback() {

            @Override
            public void onError(Object t) {
                // The callback receives an ApiError on failure and a String on success. The casts
                // fail if RapportStatusRequest delivers other types.
                ApiError error = (ApiError) t;
                onAcceptFailed(error);
            }

            @Override
            public void onSuccess(Object t) {
                String s = (String) t;
                onAccepted(s);
            }

            public void onAccepted(String response) {
                Log.d("Accepted", response);
                progressDialog.dismiss();
                Rapport r = rapportRequests.items.get(selectedPosition);
                User2 u = new User2();
                u.fillFrom(r, -1);
                WBApplication.getInstance().getDao().getUserDao()
                        .saveUser(u);
                r.spareFlag4 = true;
                r.spareFlag5 = confidential;

                rapportRequests.requestCount--;
                rapportListener.loadPeopleFirstPage();
                notifyDataSetChanged();
            }

            public void onAcceptFailed(ApiError error) {
                Log.d("Error", error.message);
                // A stale request marks the row with spareFlag8 and the server's message, which
                // bindRequestRow shows in place of the buttons. Any other error shows a dialog and
                // leaves the row unchanged.
                if (error.code == ApiError.CODE_STALE_REQUEST) {
                    rapportRequests.items.get(selectedPosition).spareFlag8 = true;
                    Rapport r = rapportRequests.items.get(selectedPosition);
                    r.spareStatus = error.message;
                    notifyDataSetChanged();
                } else {
                    messageDialog.showError(R.string.error_message_title, error.message);
                }
                progressDialog.dismiss();
            }
        }).changeStatus(rapportRequests.items.get(position).getUserId(), "accept", confidential);
    }

    /**
     * Same flow as acceptRequest with the "delete_request" status. Success marks spareFlag6 so the
     * row reads "Request deleted" and its more button disappears.
     */
    public void deleteRequest(final int position, View view) {
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

        selectedPosition = position;
        new RapportStatusRequest(activity, new ResponseCallback() {

            @Override
            public void onError(Object t) {
                ApiError error = (ApiError) t;
                onDeleteFailed(error);
            }

            @Override
            public void onSuccess(Object t) {
                String s = (String) t;
                onDeleted(s);
            }

            public void onDeleteFailed(ApiError error) {
                Log.d("Error: ", error.message);
                if (error.code == ApiError.CODE_STALE_REQUEST) {
                    rapportRequests.items.get(selectedPosition).spareFlag8 = true;
                    Rapport r = rapportRequests.items.get(selectedPosition);
                    r.spareStatus = error.message;
                    notifyDataSetChanged();
                } else
                    messageDialog.showError(R.string.error_message_title, error.message);
                progressDialog.dismiss();
            }

            public void onDeleted(String response) {
                Log.d("Deleted: ", response);

                progressDialog.dismiss();
                // requestCount is lowered and the reload started before the row is flagged. The
                // flag still lands on the object at selectedPosition, which is read at the moment
                // this line runs.
                rapportRequests.requestCount--;
                rapportListener.loadPeopleFirstPage();
                rapportRequests.items.get(selectedPosition).spareFlag6 = true;
                notifyDataSetChanged();
            }
        }).changeStatus(rapportRequests.items.get(position).getUserId(), "delete_request", false);
    }

    /**
     * Withdraws the user's own outgoing request. Success marks the row through the captured
     * position, while the stale-error path goes through selectedPosition; these match unless
     * another action changed selectedPosition in between.
     */
    public void cancelRequest(final int position) {
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

        selectedPosition = position;
        new RapportStatusRequest(activity, new ResponseCallback() {

            @Override
            public void onError(Object arg0) {
                ApiError error = (ApiError) arg0;
                onCancelFailed(error);
            }

            @Override
            public void onSuccess(Object arg0) {
                String t = (String) arg0;
                onCancelled(t);
            }

            public void onCancelFailed(ApiError error) {
                Log.e("Error", error.message);
                progressDialog.dismiss();
                if (error.code == ApiError.CODE_STALE_REQUEST) {
                    rapportRequests.items.get(selectedPosition).spareFlag8 = true;
                    Rapport r = rapportRequests.items.get(selectedPosition);
                    r.spareStatus = error.message;
                    notifyDataSetChanged();
                } else
                    messageDialog.showError(R.string.error_message_title, error.message);
            }

            public void onCancelled(String t) {
                Log.d("RelationRequest", "status changed to cancel" + t);
                rapportRequests.requestCount--;
                rapportListener.loadPeopleFirstPage();
                rapportRequests.items.get(position).spareFlag7 = true;
                progressDialog.dismiss();
                notifyDataSetChanged();
            }

        }).changeStatus(rapportRequests.items.get(position).getUserId(), "cancel_request", false);
    }

    /**
     * Sends a request to the suggested user, plain or confidential. ApiRequests.sendRapportRequest
     * builds the JSON body, and the ApiRequest is dropped right after construction, so its
     * constructor is what issues the call. The reply goes to SendConfidentialRequestCallback,
     * which expects a JSONObject rather than a String.
     */
    public void sendRequest(int position, boolean confidential) {
        progressDialog.setMessage("Please Wait...");
        progressDialog.show();

        selectedPosition = position;

        JSONObject response = ApiRequests.sendRapportRequest(suggestions.suggestions
                .get(selectedPosition).getUserId(), confidential);
        new ApiRequest<String>(activity, response, "whereis", new SendConfidentialRequestCallback(confidential));
    }

    /**
     * Every model change in this adapter ends here. When the host is a WBTabAnimationActivity, an
     * "action.list_height_set" broadcast also goes out through the app's broadcast manager so
     * receivers can react to the list's new contents.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (activity instanceof WBTabAnimationActivity) {
            Intent intent = new Intent("action.list_height_set");
            WBApplication.getBroadcastManager().sendBroadcast(intent);
        }
    }

    /**
     * Reply handler for setRapportType. The progress dialog is hidden on both paths, and on
     * success the suggestion's confidentiality is flipped locally.
     */
    private class ToggleConfidentialityCallback implements ResponseCallback {

        @Override
        public void onError(Object t) {
            onToggleFailed((ApiError) t);
        }

        @Override
        public void onSuccess(Object t) {
            // setRapportType is expected to deliver a JSONObject here, unlike the String replies
            // from RapportStatusRequest.
            onToggled((JSONObject) t);
        }

        public void onToggleFailed(ApiError error) {
            hideProgress();
            messageDialog.showErrorText(error.message);
        }

        public void onToggled(JSONObject response) {
            hideProgress();
            try {
                // getString throws JSONException when "message" is missing. In that case the catch
                // below only prints the trace, so neither the toast nor the local flip happens.
                if (response.getString("message") != null) {
                    RapportSuggestion suggestion = (RapportSuggestion) suggestions.getSuggestions().get(selectedPosition);
                    // The success text is chosen from the state before the flip: a suggestion that
                    // was confidential gets the "removed" text, and one that was not gets the "now
                    // share" text with its first name.
                    if (suggestion.isConfidential())
                        messageDialog.showSuccess("You removed confidentiality of this rapport");
                    else
                        messageDialog.showSuccess("You now share a confidential rapport with "
                                + suggestion.getFirstName());
                    suggestion.setConfidential(!suggestion.isConfidential());
                    notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply handler for the cancel action on suggestion rows. Its constructor shows the progress
     * dialog itself, so creating it starts the spinner before the request is issued. sentFlag and
     * confidentialFlag are copied onto the row on success.
     */
    private class SendRequestCallback implements ResponseCallback {
        private boolean sentFlag;
        private boolean confidentialFlag;

        public SendRequestCallback(boolean sent, boolean confidential) {
            progressDialog.setMessage("Please Wait...");
            progressDialog.show();
            this.sentFlag = sent;
            this.confidentialFlag = confidential;
        }

        @Override
        public void onError(Object t) {
            onRequestFailed((ApiError) t);
        }

        @Override
        public void onSuccess(Object t) {
            onRequestSent((String) t);
        }

        public void onRequestSent(String t) {
            Log.d("request sent", t);
            progressDialog.dismiss();
            suggestions.suggestions
                    .get(selectedPosition).hidden = sentFlag;
            suggestions.suggestions
                    .get(selectedPosition).confidential3 = confidentialFlag;
            notifyDataSetChanged();
        }

        public void onRequestFailed(ApiError error) {
            Log.d("problem sending request", error.message);
            progressDialog.dismiss();

            // A failed request and a stale request both store the server message for the row and
            // set its flag; the stale case also clears hidden. Any other code only shows an error
            // dialog and leaves the row as it was.
            if (error.code == ApiError.CODE_REQUEST_FAILED) {
                suggestions.suggestions
                        .get(selectedPosition).flag = true;
                RapportSuggestion suggestion = suggestions.suggestions
                        .get(selectedPosition);
                failureMessages.put(suggestion, error.message);
                notifyDataSetChanged();
            } else if (error.code == ApiError.CODE_STALE_REQUEST) {
                suggestions.suggestions
                        .get(selectedPosition).hidden = false;
                suggestions.suggestions
                        .get(selectedPosition).flag = true;
                RapportSuggestion suggestion = suggestions.suggestions
                        .get(selectedPosition);
                failureMessages.put(suggestion, error.message);
                notifyDataSetChanged();
            } else
                messageDialog.showError(R.string.error_message_title, error.message);
        }
    }

    /**
     * Reply handler for sendRequest. On success the row is marked as sent, its confidential flags
     * are set from the constructor argument, and its status and initiator come from the reply's
     * rapport_status.
     */
    private class SendConfidentialRequestCallback implements ResponseCallback {
        boolean confidential;

        public SendConfidentialRequestCallback(boolean confidential) {
            this.confidential = confidential;
        }

        @Override
        public void onError(Object t) {
            onSendFailed((ApiError) t);
        }

        @Override
        public void onSuccess(Object t) {
            onSent((JSONObject) t);
        }

        public void onSent(JSONObject response) {
            // optString returns an empty string for a missing key, so an empty success toast
            // appears if the reply has no "message".
            messageDialog.showSuccess(response.optString("message"));

            hideProgress();
            suggestions.suggestions
                    .get(selectedPosition).hidden = true;
            suggestions.suggestions
                    .get(selectedPosition).confidential3 = confidential;
            // When rapport_status equals Rapport.statusConfirmed, the row becomes confirmed with
            // the user as non-initiator. Any other value, including a missing key (optString gives
            // ""), makes it pending with the user as initiator.
            if (response.optString("rapport_status").equals(Rapport.statusConfirmed)) {
                suggestions.suggestions
                        .get(selectedPosition).setRapportStatus(Rapport.statusConfirmed);
                suggestions.suggestions
                        .get(selectedPosition).setInitiator(false);
            } else {
                suggestions.suggestions
                        .get(selectedPosition).setRapportStatus(Rapport.statusPending);
                suggestions.suggestions
                        .get(selectedPosition).setInitiator(true);
            }
            suggestions.suggestions
                    .get(selectedPosition).setConfidential(confidential);
            notifyDataSetChanged();
        }

        /**
         * A stale request only clears hidden, so accept shows again. Every other code, including
         * ones not named here, stores the message and sets the flag so the failure text replaces
         * the row; unlike SendRequestCallback, no error dialog is shown.
         */
        public void onSendFailed(ApiError error) {
            Log.d("problem sending request", error.message);
            hideProgress();
            if (error.code == ApiError.CODE_REQUEST_FAILED) {
                suggestions.suggestions
                        .get(selectedPosition).flag = true;
                RapportSuggestion suggestion = suggestions.suggestions
                        .get(selectedPosition);
                failureMessages.put(suggestion, error.message);
                notifyDataSetChanged();
            } else if (error.code == ApiError.CODE_STALE_REQUEST) {
                suggestions.suggestions
                        .get(selectedPosition).hidden = false;
                notifyDataSetChanged();
            } else {
                suggestions.suggestions
                        .get(selectedPosition).flag = true;
                RapportSuggestion suggestion = suggestions.suggestions
                        .get(selectedPosition);
                failureMessages.put(suggestion, error.message);
                notifyDataSetChanged();
            }
        }
    }
}
