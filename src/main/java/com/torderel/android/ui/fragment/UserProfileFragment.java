/*
 * Shows one user's profile, either the viewer's own or another user's, and lets the viewer act on
 * it. onCreateView reads the alias from the arguments, sets a first layout and calls loadProfile;
 * ProfileLoadCallback stores the returned UserProfile and bindProfileData fills the views and
 * chooses which rapport action row to show. Click handlers open option dialogs or send requests,
 * and several response callbacks then patch the cached userProfile and the view visibilities in
 * place rather than reloading. The progress dialog, the swipe indicator, pendingAction and
 * pendingMessage are shared fields that tie the requests to their callbacks. Own-profile picture
 * taps lead to a crop editor, and photo picker results only replace the blurred background image.
 */
package com.torderel.android.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.RapportStatusRequest;
import com.torderel.android.api.request.MessageSender;
import com.torderel.android.api.request.RecordRequest;
import com.torderel.android.errorhandling.GetServerTimeActivity;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.UserProfile;
import com.torderel.android.ui.OptionsLayoutBuilder;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBRapportActivity;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.AnchoredDialogFragment;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.BlurHelper;
import com.torderel.android.util.FileUtils;
import com.torderel.android.util.PhotoFileManager;
import com.torderel.android.util.UtilityFunctions;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement FragmentListener, because onAttach casts it, and must be a
 * UserProfileActivity, because the title and home-up calls cast it too. The arguments bundle must
 * be present and must hold "user_alias"; "isFriendProfile" and "wantToEditProfile" are read as
 * booleans from it.
 */
public class UserProfileFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout profileImageLayout;
    private LinearLayout rapportDetailLayout;
    private LinearLayout bioLayout;
    private TextView emailLabel;
    private ProgressBar progressBar;
    private View optionsDivider;
    private View commonTeamsDivider;
    /**
     * Starts from the "isFriendProfile" argument but is forced to false when the alias is the
     * current user's. It selects between the own-profile and other-user layouts in onCreateView,
     * bindProfileData, onResume and onClick.
     */
    private boolean isFriendProfile;
    /**
     * The alias passed to every profile load and reload, copied into each loaded profile and
     * written into the message request.
     */
    private String userAlias;
    /**
     * Stays null until the first successful load; most click handlers test it and show the offline
     * text while it is null. Each load replaces it, while the rapport and confidentiality
     * callbacks change its fields in place.
     */
    private UserProfile userProfile;

    private TextView rapportNameText;
    private TextView commonTeamsText;
    private RelativeLayout commonTeamsLayout;
    private RelativeLayout removeRapportLayout;
    private RelativeLayout emailLayout;
    private LinearLayout appreciateLayout;
    
    private LinearLayout messageLayout;
    private LinearLayout buildRapportLayout;
    private LinearLayout rapportLayout;
    private LinearLayout confidentialRapportLayout;
    private LinearLayout requestSentLayout;
    private LinearLayout requestReceivedLayout;

    private LinearLayout optionsLayout;
    private LinearLayout unappreciateLayout;
    private View rapportsDivider;
    private View industryDivider;

    private SnackbarHelper notifier;
    private TextView industryText;
    private TextView emailText;
    private TextView secondaryEmailText;
    private TextView rapportsCountText;
    private TextView rapportText;
    private TextView companyNameText;
    private TextView designationText;
    private TextView locationText;
    private TextView appreciationsText;
    private TextView fullBioText;

    private FragmentListener listener;
    private String rapportStatus = "";
    private RelativeLayout profileRapportsLayout;
    private Button removeRapportButton;
    /**
     * Holds the recipient JSON built for the last message tap so MessageCallback can hand the same
     * object to the conversation screen.
     */
    private JSONObject pendingMessage;

    private ThumbnailImageView profilePic;
    private ImageView backgroundImage;
    private com.android.volley.toolbox.ImageLoader imageLoader;

    private View secureCallLayout;
    private View secureMessageLayout;

    private View rootView;
    /**
     * Created in onCreate; showProgress shows it, and hideProgress and onStop dismiss it.
     */
    private ProgressDialog progressDialog;
    private PhotoFileManager imageHelper;

    /**
     * Records which choice was made in a rapport options dialog so RapportActionCallback can pick
     * the matching view update; the initial empty value matches none of its branches.
     */
    private String pendingAction = "";
    private ImageView editProfileButton;

    private ImageView commonTeamsIcon;
    private ImageView editProfilePic;

    private boolean isLoading;
    /**
     * Assigned by handlePickedPath in the shown code; handleCameraResult reports a failure while
     * it is still null, and saveCapturedPhoto reads from it.
     */
    private File photoFile;

    /**
     * Callbacks the host provides: pushing a new fragment, used for the team list, bio editor and
     * crop editor, and a refresh request sent after a rapport is removed.
     */
    public interface FragmentListener {
        /**
         * Callers in this class pass their own class name as the tag.
         */
        void openFragment(android.support.v4.app.Fragment fragment, String tag);

        /**
         * Called from RemoveRapportCallback once a rapport removal succeeds.
         */
        void refreshCaptcha();
    }
    
    /**
     * Handles two request codes; any other code does nothing beyond the super call.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // photo picker / camera result
            case 2001:
                // A result with no intent or no data Uri goes down the camera path, which works
                // from photoFile; a result carrying a Uri is treated as a gallery pick and
                // resolved to a file path.
                if (data == null || data.getData() == null) {
                    handleCameraResult(resultCode);
                } else {
                    handlePickResult(resultCode, data);
                }

                break;
            // server time sync result
            case 2002:
            	// The result for request code 2002 comes from GetServerTimeActivity, launched in
            	// handleError on CODE_99998. RESULT_OK retries the profile load. RESULT_CANCELED
            	// calls finish() on getActivity(). Any other result code does nothing.
            	if(resultCode == Activity.RESULT_OK){
            		loadProfile(userAlias, false);
            	}else if(resultCode == Activity.RESULT_CANCELED){
            		getActivity().finish();
            	}
            	break;
        }
    }

    /**
     * Casts the host to FragmentListener at attach time, so a host that does not implement it
     * fails here with a ClassCastException naming the host, not later on the first click.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            listener = (FragmentListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * The notifier and the progress dialog are bound to the host activity here, before
     * onCreateView, because loadProfile calls showProgress during onCreateView.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notifier = new SnackbarHelper(getActivity());
        progressDialog = new ProgressDialog(getActivity());
    }

    /**
     * The order matters: the layout must be inflated before initViews looks views up, and the
     * views must exist before the visibility calls and before loadProfile, whose callback binds
     * data into them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);
        initViews();

        // A null arguments bundle or a missing "user_alias" would throw here, because equals is
        // called on the alias.
        isFriendProfile = getArguments().getBoolean("isFriendProfile");
        userAlias = getArguments().getString("user_alias");
        // Opening the viewer's own alias switches to own-profile mode even when the caller passed
        // true.
        if (userAlias.equals(AppSettings.getCurrentUser().getAlias())) {
            isFriendProfile = false;
        }

        // The secure call and message rows are looked up here, not in initViews; bindProfileData
        // sets their visibility, which works because the load callback only runs after these
        // assignments.
        secureCallLayout = (View) rootView.findViewById(R.id.ll_secure_call);
        secureCallLayout.setOnClickListener(this);
        
        secureMessageLayout = (View) rootView.findViewById(R.id.ll_secure_message);
        
        // This is a first layout shown before any data arrives; bindProfileData refines it once
        // the rapport status is known.
        if (isFriendProfile) {
            editProfileButton.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            appreciateLayout.setVisibility(View.VISIBLE);
            unappreciateLayout.setVisibility(View.GONE);

            optionsDivider.setVisibility(View.VISIBLE);
            removeRapportLayout.setVisibility(View.VISIBLE);
            commonTeamsDivider.setVisibility(View.VISIBLE);
            
            secureCallLayout.setVisibility(View.VISIBLE);
            secureMessageLayout.setVisibility(View.VISIBLE);
            
        } else {
            editProfileButton.setVisibility(View.VISIBLE);
            optionsDivider.setVisibility(View.GONE);
            messageLayout.setVisibility(View.GONE);
            appreciateLayout.setVisibility(View.GONE);
            unappreciateLayout.setVisibility(View.GONE);
            rapportLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            commonTeamsLayout.setVisibility(View.GONE);
            removeRapportLayout.setVisibility(View.GONE);
            commonTeamsDivider.setVisibility(View.GONE);
            secureCallLayout.setVisibility(View.GONE);
            secureMessageLayout.setVisibility(View.GONE);
            
        }
        // The first load passes refreshing false, so the blocking progress dialog is shown.
        loadProfile(userAlias, false);

        // Pull-to-refresh reloads with refreshing true, so the swipe indicator replaces the
        // dialog; bindProfileData or the load error handler stops the indicator again.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                UserProfileFragment.this.loadProfile(userAlias, true);
            }
        });
        
        UtilityFunctions.setSwipeRefreshColors(this.swipeRefresh);
        
        ((UserProfileActivity) this.getActivity()).setTitleAndSubtitle(getString(R.string.profile_main_header), null);
        
        secureMessageLayout.setOnClickListener(this);
        
        return rootView;
    }

    /**
     * Turns on the host's home-up control once the activity exists; the host must be a
     * UserProfileActivity.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((UserProfileActivity) getActivity()).showHomeUp();
    }

    /**
     * Finds the views in rootView and registers this fragment as the click listener on the
     * tappable ones, which onClick then sorts by view id. It must run after rootView is inflated.
     */
    private void initViews() {
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srlUserProfile);
        imageLoader = WBApplication.getInstance().getImageLoader();
        backgroundImage = (ImageView) rootView.findViewById(R.id.imgProfile);
        profilePic = (ThumbnailImageView) rootView.findViewById(R.id.iv_profile_pic_center);
        profilePic.setOnClickListener(this);
        profilePic.setImageViewShape(1);
        editProfileButton = (ImageView) rootView.findViewById(R.id.imgEditProfile);
        editProfileButton.setOnClickListener(this);
        editProfilePic = (ImageView) rootView.findViewById(R.id.iv_edit_profile_pic);
        editProfilePic.setOnClickListener(this);
        imageHelper = new PhotoFileManager(getActivity());
        commonTeamsIcon = (ImageView) rootView.findViewById(R.id.imgShowCommonTeams);
        rapportDetailLayout = (LinearLayout) rootView.findViewById(R.id.llRapportProfileDetail);
        optionsLayout = (LinearLayout) rootView.findViewById(R.id.ll_options);
        messageLayout = (LinearLayout) rootView.findViewById(R.id.ll_message);
        messageLayout.setOnClickListener(this);
        buildRapportLayout = (LinearLayout) rootView.findViewById(R.id.ll_buildrapport);
        buildRapportLayout.setOnClickListener(this);
        rapportLayout = (LinearLayout) rootView.findViewById(R.id.ll_rapport);
        rapportLayout.setOnClickListener(this);
        confidentialRapportLayout = (LinearLayout) rootView.findViewById(R.id.ll_confidential_rapport);
        confidentialRapportLayout.setOnClickListener(this);
        requestSentLayout = (LinearLayout) rootView.findViewById(R.id.ll_rapport_request_sent);
        requestSentLayout.setOnClickListener(this);
        requestReceivedLayout = (LinearLayout) rootView.findViewById(R.id.ll_rapport_request_received);
        requestReceivedLayout.setOnClickListener(this);

        bioLayout = (LinearLayout) rootView.findViewById(R.id.llBioDetail);
        profileImageLayout = (RelativeLayout) rootView.findViewById(R.id.rlProfileImage);
        profileImageLayout.setOnClickListener(this);
        emailLayout = (RelativeLayout) rootView.findViewById(R.id.rootrlProfileEmail);
        commonTeamsLayout = (RelativeLayout) rootView.findViewById(R.id.rootrlCommonTeams);
        commonTeamsLayout.setOnClickListener(this);
        profileRapportsLayout = (RelativeLayout) rootView.findViewById(R.id.rootrlProfileRapports);
        profileRapportsLayout.setOnClickListener(this);
        removeRapportLayout = (RelativeLayout) rootView.findViewById(R.id.rootrlRemoveRapport);

        companyNameText = (TextView) rootView.findViewById(R.id.txtCompanyName);
        designationText = (TextView) rootView.findViewById(R.id.txtRapportDesignation);
        locationText = (TextView) rootView.findViewById(R.id.txtRapportLocation);
        rapportsCountText = (TextView) rootView.findViewById(R.id.txtProfileRapportsCount);
        rapportText = (TextView) rootView.findViewById(R.id.txtProfileRapport);

        fullBioText = (TextView) rootView.findViewById(R.id.txtFullBioDetail);

        industryText = (TextView) rootView.findViewById(R.id.txtProfileIndustryValue);

        emailLabel = (TextView) rootView.findViewById(R.id.txtProfileEmail);
        emailText = (TextView) rootView.findViewById(R.id.txtProfileEmailValue);
        secondaryEmailText = (TextView) rootView.findViewById(R.id.txtProfileSecondaryEmailValue);
        commonTeamsText = (TextView) rootView.findViewById(R.id.txtCommonTeams);
        removeRapportButton = (Button) rootView.findViewById(R.id.txtRemoveRapport);
        removeRapportButton.setOnClickListener(this);
        appreciationsText = (TextView) rootView.findViewById(R.id.txtProfileAppreciations);

        industryDivider = (View) rootView.findViewById(R.id.dvdProfileIndustry);
        optionsDivider = (View) rootView.findViewById(R.id.dvdoptions);
        rapportsDivider = (View) rootView.findViewById(R.id.dvdProfileRapports);
        commonTeamsDivider = (View) rootView.findViewById(R.id.dvdCommonTeams);

        appreciateLayout = (LinearLayout) rootView.findViewById(R.id.ll_appreciate);
        appreciateLayout.setOnClickListener(this);
        unappreciateLayout = (LinearLayout) rootView.findViewById(R.id.ll_unappreciate);

        rapportNameText = (TextView) rootView.findViewById(R.id.txtRapportName);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Requires userProfile to be set; it is called from handleProfileLoaded with the fresh
     * response. It fills the texts, picks the action rows from the rapport status, and ends by
     * stopping the swipe indicator and dismissing the dialog.
     */
    private void bindProfileData() {

        final String name = userProfile.getFirstName() + " " + userProfile.getLastName();
        rapportNameText.setText(name);
        // Designation and company are hidden when empty or when they hold the literal text "null";
        // the city is only tested for emptiness.
        if (TextUtils.isEmpty(userProfile.getDesignation()) || userProfile.getDesignation().equals("null")) {
            designationText.setVisibility(View.GONE);
        } else {
            designationText.setText(userProfile.getDesignation());
        }
        if (TextUtils.isEmpty(userProfile.getCompanyName()) || userProfile.getCompanyName().equals("null")) {
            companyNameText.setVisibility(View.GONE);
        } else {
            companyNameText.setText(userProfile.getCompanyName());
        }
        if (TextUtils.isEmpty(userProfile.getCity())) {
            locationText.setVisibility(View.GONE);
        } else {
            locationText.setText(userProfile.getCity());
        }

        // On the viewer's own profile the rapport action rows and the secure call and message rows
        // are hidden.
        if (!isFriendProfile) {

            buildRapportLayout.setVisibility(View.GONE);
            requestReceivedLayout.setVisibility(View.GONE);
            requestSentLayout.setVisibility(View.GONE);
            rapportLayout.setVisibility(View.GONE);
            commonTeamsLayout.setVisibility(View.GONE);
            removeRapportLayout.setVisibility(View.GONE);
            commonTeamsDivider.setVisibility(View.GONE);
            secureCallLayout.setVisibility(View.GONE);
            secureMessageLayout.setVisibility(View.GONE);
            
        }
        
        // The spinner is shown before the picture loads; each picture path hides it.
        progressBar.setVisibility(View.VISIBLE);
        // A URL that is present and not the text "null" goes to Picasso; the error drawable lets a
        // failed load reach onBitmapFailed with the greyed logo.
        if (!TextUtils.isEmpty(userProfile.getProfileImage()) 
        		&& !userProfile.getProfileImage().trim().equalsIgnoreCase("null")) {
        	
            // The Target is a field rather than a local, since Picasso keeps only a weak reference
            // to a Target and a local one could be collected before the load finishes.
            com.squareup.picasso.Picasso.with(getContext()).load(userProfile.getProfileImage().replace("_1a",
                    "_1a")).error(R.drawable.wb_logo_greyed).into(imageTarget);
            
        } else {
            showDefaultPhoto();
        }

        // For another user, the rapport status decides which single action row shows: cancelled,
        // removed, no relation or deleted shows build rapport; pending shows the sent or received
        // row; decide later shows received; denied shows none; confirmed shows a rapport row plus
        // the remove option. A status outside these leaves the rows as onCreateView set them.
        if (isFriendProfile) {
            secureCallLayout.setVisibility(View.VISIBLE);
            secureMessageLayout.setVisibility(View.VISIBLE);
            rapportStatus = userProfile.getRapportStatus();
            if (userProfile.getRapportStatus().equals(Rapport.statusCancelled)
                    || userProfile.getRapportStatus().equals(Rapport.statusRemoved)
                    || userProfile.getRapportStatus().equals(Rapport.statusNoRelation)
                    || userProfile.getRapportStatus().equals(Rapport.statusDeleted)) {
                buildRapportLayout.setVisibility(View.VISIBLE);
                requestReceivedLayout.setVisibility(View.GONE);
                requestSentLayout.setVisibility(View.GONE);
                rapportLayout.setVisibility(View.GONE);
                confidentialRapportLayout.setVisibility(View.GONE);
                removeRapportLayout.setVisibility(View.GONE);
                commonTeamsDivider.setVisibility(View.GONE);

            } else if (userProfile.getRapportStatus().equals(Rapport.statusPending)) {
                buildRapportLayout.setVisibility(View.GONE);
                // When isInitiator() is true the request-sent row appears; when false, the
                // request-received row.
                if (userProfile.isInitiator()) {
                    requestSentLayout.setVisibility(View.VISIBLE);
                    requestReceivedLayout.setVisibility(View.GONE);
                } else {
                    requestSentLayout.setVisibility(View.GONE);
                    requestReceivedLayout.setVisibility(View.VISIBLE);
                }
                rapportLayout.setVisibility(View.GONE);
                confidentialRapportLayout.setVisibility(View.GONE);
                removeRapportLayout.setVisibility(View.GONE);
                commonTeamsDivider.setVisibility(View.GONE);
            } else if (userProfile.getRapportStatus().equals(Rapport.statusDecideLater)) {
                buildRapportLayout.setVisibility(View.GONE);
                requestSentLayout.setVisibility(View.GONE);
                requestReceivedLayout.setVisibility(View.VISIBLE);
                rapportLayout.setVisibility(View.GONE);
                confidentialRapportLayout.setVisibility(View.GONE);
                removeRapportLayout.setVisibility(View.GONE);
                commonTeamsDivider.setVisibility(View.GONE);

            } else if (userProfile.getRapportStatus().equals(Rapport.statusRequestDenied)) {
                buildRapportLayout.setVisibility(View.GONE);
                requestSentLayout.setVisibility(View.GONE);
                requestReceivedLayout.setVisibility(View.GONE);
                rapportLayout.setVisibility(View.GONE);
                confidentialRapportLayout.setVisibility(View.GONE);
                removeRapportLayout.setVisibility(View.GONE);
                commonTeamsDivider.setVisibility(View.GONE);

            } else if (userProfile.getRapportStatus().equals(Rapport.statusConfirmed)) {
                buildRapportLayout.setVisibility(View.GONE);
                requestSentLayout.setVisibility(View.GONE);
                requestReceivedLayout.setVisibility(View.GONE);
                if (userProfile.isConfidential()) {
                    rapportLayout.setVisibility(View.GONE);
                    confidentialRapportLayout.setVisibility(View.VISIBLE);
                } else {
                    rapportLayout.setVisibility(View.VISIBLE);
                    confidentialRapportLayout.setVisibility(View.GONE);
                }

                removeRapportLayout.setVisibility(View.VISIBLE);
                commonTeamsDivider.setVisibility(View.VISIBLE);

            }

        }

        // The industry text is only replaced when non-empty; otherwise the view keeps the text it
        // already has.
        final String industry = userProfile.getIndustry();
        if (industry != null && !industry.equals("")) {
            industryText.setText(industry);
        }

        final String email = userProfile.getEmail();
        final String secondaryEmail = userProfile.getSecondaryEmail();

        // Four cases: with both addresses empty the whole section is hidden; with only the
        // secondary set, the primary line is hidden; with only the primary set, the secondary line
        // is hidden; with both set, the label switches to the plural string and both lines are
        // filled.
        if ((email == null || email.equals("")) && (secondaryEmail == null || secondaryEmail.equals(""))) {
            emailLayout.setVisibility(View.GONE);
        } else if (email == null || email.equals("")) {
            emailText.setVisibility(View.GONE);
            secondaryEmailText.setText(userProfile.getSecondaryEmail());
        } else if (secondaryEmail == null || secondaryEmail.equals("")) {
            emailText.setText(userProfile.getEmail());
            secondaryEmailText.setVisibility(View.GONE);
        } else {
            emailLabel.setText(getResources().getString(R.string.profile_emails));
            emailText.setText(userProfile.getEmail());
            secondaryEmailText.setText(userProfile.getSecondaryEmail());
        }

        // Another user's bio comes from the response. The viewer's own bio is read from the
        // current user in AppSettings, which handleProfileLoaded has just updated and onResume
        // reads again after a bio edit.
        if (isFriendProfile) {
            fullBioText.setText(userProfile.getBio());
            editProfilePic.setVisibility(View.GONE);
        } else {
            fullBioText.setText(AppSettings.getCurrentUser().getBio());
            editProfilePic.setVisibility(View.VISIBLE);
        }

        // Appending "" turns the int into text; passing the int alone would call the setText
        // overload that takes a string resource id.
        rapportsCountText.setText(userProfile.getRapportCount() + "");

        // The rapport_count string is a MessageFormat pattern filled with the count. MessageFormat
        // formats numbers with the locale's grouping, so in an English locale a count of 1234
        // appears as "1,234".
        final String rapportCountFormat = getResources().getText(R.string.rapport_count).toString();
        rapportText.setText(MessageFormat.format(rapportCountFormat, userProfile.getRapportCount()));

        commonTeamsText.setText(getString(R.string.profile_common_teams, userProfile.getCommonTeamCount()));

        // This runs on the viewer's own profile too, so a positive common team count shows the row
        // there as well.
        if (userProfile.getCommonTeamCount() > 0) {
            commonTeamsLayout.setVisibility(View.VISIBLE);
        } else {
            commonTeamsLayout.setVisibility(View.GONE);
        }

        // With a count of zero or less the rapports row and its divider are hidden; accepting a
        // rapport in RapportActionCallback shows them again.
        if (userProfile.getRapportCount() <= 0) {
            rapportsDivider.setVisibility(View.GONE);
            profileRapportsLayout.setVisibility(View.GONE);
        }
        appreciationsText.setText(userProfile.getBioAppreciationCount() + "");
        // For another user, isBioAppreciated() picks whether the appreciate or the unappreciate
        // row shows.
        if (isFriendProfile) {
            if (userProfile.isBioAppreciated()) {
                appreciateLayout.setVisibility(View.GONE);
                unappreciateLayout.setVisibility(View.VISIBLE);
            } else {
                appreciateLayout.setVisibility(View.VISIBLE);
                unappreciateLayout.setVisibility(View.GONE);
            }
        }
        // Stops the indicator left by a pull-to-refresh and dismisses the dialog left by a normal
        // load, so either kind of load ends here.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
        hideProgress();
    }

    /**
     * Used when the profile has no picture URL: the greyed logo becomes the picture and, blurred
     * through BlurHelper, the background, and the spinner shown by bindProfileData is hidden.
     */
    private void showDefaultPhoto() {

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.wb_logo_greyed);
        profilePic.setImageBitmap(bitmap);
        Bitmap tempBm = BlurHelper.blurBitmapDefault(getActivity(), bitmap, 50);
        backgroundImage.setImageBitmap(tempBm);
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Public and called from onCreateView, pull-to-refresh, a successful server time result and a
     * successful rapport removal. refreshing true skips the dialog because the swipe indicator is
     * already showing. The response goes to ProfileLoadCallback.
     */
    public void loadProfile(final String alias, final boolean refreshing) {
        if (!refreshing) {
            showProgress();
        }
        new RecordRequest(getActivity(), new ProfileLoadCallback()).request(alias);

    }

    /**
     * Casts the error to ApiError and the response to UserProfile; an object of any other type
     * would raise a ClassCastException here.
     */
    private class ProfileLoadCallback implements ResponseCallback {

        @Override
        public void onError(final Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(final Object response) {
            handleProfileLoaded((UserProfile) response);
        }

        /**
         * Stores the profile, gives it to the thumbnail view and sets its alias to the one
         * requested. When the profile belongs to the current user, its fields are copied into the
         * current user in AppSettings so onResume and other readers see fresh values. An exception
         * thrown anywhere in this step, binding included, is caught, both progress indicators are
         * stopped and its message is shown.
         */
        public void handleProfileLoaded(final UserProfile userProfile) {
            try {
                UserProfileFragment.this.userProfile = userProfile;
                profilePic.setUser(UserProfileFragment.this.userProfile);
                profilePic.invalidate();
                UserProfileFragment.this.userProfile.setAlias(userAlias);
                if (UserProfileFragment.this.userProfile.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
                    AppSettings.getCurrentUser().setBio(UserProfileFragment.this.userProfile.getBio());
                    AppSettings.getCurrentUser().setRapportCount(UserProfileFragment.this.userProfile.getRapportCount());
                    AppSettings.getCurrentUser().setCity(UserProfileFragment.this.userProfile.getCity());
                    AppSettings.getCurrentUser().setCommonTeamCount(UserProfileFragment.this.userProfile.getCommonTeamCount());
                    AppSettings.getCurrentUser()
                            .setBioAppreciationCount(UserProfileFragment.this.userProfile.getBioAppreciationCount());
                    AppSettings.getCurrentUser().setFirstName(UserProfileFragment.this.userProfile.getFirstName());
                    AppSettings.getCurrentUser().setLastName(UserProfileFragment.this.userProfile.getLastName());
                    AppSettings.getCurrentUser()
                            .setThumbnailUrl(UserProfileFragment.this.userProfile.getProfileImage());
                }

                bindProfileData();
            } catch (final Exception e) {
                e.printStackTrace();

                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                hideProgress();
                notifier.showErrorMessage("Error", e.getMessage());
            }
        }

        /**
         * Both progress indicators are cleared first, so a failure never leaves a spinner running;
         * the method then returns early if the fragment is detached, because every branch below
         * needs the activity.
         */
        public void handleError(final ApiError error) {
            UserProfileFragment.this.isLoading = false;

            if (((UserProfileFragment.this.swipeRefresh)).isRefreshing()) {
                UserProfileFragment.this.swipeRefresh.setRefreshing(false);
            }

            hideProgress();
            if (getActivity() == null) {
                return;
            }
            // These four error codes show the access-denied screen and close the host through getActivity().
            // CODE_99998 goes to the server-time screen, and its result comes back under request
            // code 2002. Every other error only shows a message and leaves the screen open.
            if (error.code == ApiError.CODE_32003 || error.code == -32025 || error.code == -32023
            		|| error.code == ApiError.CODE_32015) {
                ActivityLauncher.launchAccessDenied(R.drawable.undergoing_maintenance_screen, R.string.access_denied,
                        R.string.access_denied_message_user_profile, true, getActivity());
                getActivity().finish();
            }else if (error.code == ApiError.CODE_99998) {
    			// The extras tell the server time screen that it was opened from here and carry
    			// the error text. REORDER_TO_FRONT brings a running instance of that screen
    			// forward instead of stacking a new one. Starting it from the fragment sends the
    			// result to this fragment's onActivityResult under 2002.
    			Intent intent = new Intent(getActivity(), GetServerTimeActivity.class);
    			intent.putExtra("isFromProfile", true);
    			intent.putExtra("error", error.message);
    			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    			startActivityForResult(intent, 2002);
                
    		}else {

            	// Every other error code only shows a message with the title from the string
            	// resources.
            	notifier.showErrorMessage(
            			getActivity().getString(R.string.error_message_title),
            			error.message);
            }
        }
    }

    /**
     * Only RESULT_OK is acted on; a cancelled capture is ignored without a message.
     */
    private void handleCameraResult(final int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            if (photoFile == null) {
                notifier.showSuccess("Creating image failed.");
            } else {
                saveCapturedPhoto();
            }
        }
    }

    /**
     * FileUtils.getPath resolves the returned Uri to a file system path, which handlePickedPath
     * checks before use.
     */
    private void handlePickResult(final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            final String realPath = FileUtils.getPath(getActivity(), data.getData());
            handlePickedPath(realPath);
        }
    }

    private void handlePickedPath(String path) {
        if (path != null && path.length() > 0) {
            if (path.startsWith("file://")) {
                path = path.replace("file://", "");
            }
            photoFile = new File(path);
            if (photoFile.exists()) {
                if (!FileUtils.isValidImagePath(photoFile.getAbsolutePath())) {
                    notifier.showSuccess("Creating image failed.");
                } else {
                    loadPhotoFile(photoFile);
                }
            } else {
                Log.e("UserProfileFragment", "Photo picker: File does not exist!");
                notifier.showSuccess("Image is not supported.");
            }
        } else {
            notifier.showSuccess("Creating image failed.");
        }
    }

    /**
     * Copies photoFile into a folder on external storage under a name built from the current time
     * in milliseconds plus ".jpg", asks the media scanner to index the copy, then decodes the
     * source file as the background. Copy errors are only logged, and the scan and the decode
     * still run afterwards.
     */
    @TargetApi(8)
    private void saveCapturedPhoto() {

        final File photoDirectory = new File(Environment.getExternalStorageDirectory() + "/"
                + getActivity().getApplication().getApplicationInfo().getClass().getSimpleName() + "/");
        // If the folders cannot be created, opening the output stream throws
        // FileNotFoundException, which is caught and logged below.
        if (!photoDirectory.exists()) {
            photoDirectory.mkdirs();
        }

        final File photoFile2 = new File(photoDirectory.getAbsoluteFile(), System.currentTimeMillis() + ".jpg");

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(photoFile);
            out = new FileOutputStream(photoFile2);

            // Transfer bytes from in to out
            final byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop; each pass writes only
            // the len bytes actually read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (final FileNotFoundException e) {
            Log.e("UserProfileFragment", "FileNotFoundException while saving image. Message: " + e.getMessage());
        } catch (final IOException e) {
            Log.e("UserProfileFragment", "IOException while saving image. Message: " + e.getMessage());
        } finally {
            // Each stream is closed on its own and null-checked, so a failure to open the output
            // still closes the input.
            closeQuietly(in);
            closeQuietly(out);
        }

        final String[] paths = new String[] { photoFile2.toString() };
        // No MIME types and no completion listener are passed; the scan runs without reporting
        // back.
        MediaScannerConnection.scanFile(getActivity(), paths, null, null);
        loadPhotoFile(photoFile);

    }

    /**
     * Decodes the file and sets only the blurred background. The profile picture is not changed.
     * Decode and I/O errors are logged and reported to the user.
     */
    private void loadPhotoFile(final File imagefile) {

        // A null file is a programming error, so it throws instead of showing a message.
        if (imagefile == null) {
            throw new IllegalArgumentException("image cannot be null");
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(imagefile);
            final BufferedInputStream bii = new BufferedInputStream(fis);
            final Bitmap bitmap = BitmapFactory.decodeStream(bii);
            final Bitmap tempBm = BlurHelper.blurBitmapDefault(getActivity(), bitmap, 50);
            backgroundImage.setImageBitmap(tempBm);

            if (fis != null) {
                fis.close();
            }
            if (bii != null) {
                bii.close();
            }
        } catch (final Exception e) {
            e.printStackTrace();
            notifier.showErrorText("Image is not supported.");
        } finally {
            // Closes the file stream again in case an exception skipped the closes in the try
            // block.
            closeQuietly(fis);
        }
    }

    /**
     * Closes a stream while ignoring null and logging an IOException, so a cleanup in a finally
     * block cannot throw and hide an earlier result.
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException e) {
                Log.e("UserProfileFragment", "IOException while closing stream. Message: " + e.getMessage());
            }
        }
    }

    /**
     * Builds the recipient map for a one-to-one chat, keyed by the index "0", for example
     * {"0":{"is_team":0,"user_id":"<id>","alias":"<alias>"}}. Requires userProfile to be loaded;
     * on a JSONException the trace is printed and the partly filled object is still returned.
     */
    public JSONObject buildMessageRequest() {

        final JSONObject obj = new JSONObject();
        final JSONObject recipObj = new JSONObject();

        try {
            recipObj.put("is_team", 0);
            recipObj.put("user_id", userProfile.getUserId());
            recipObj.put("alias", userAlias);
            obj.put("0", recipObj);
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Re-reads the own bio so a change made in the bio editor shows once this fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isFriendProfile) {
            fullBioText.setText(AppSettings.getCurrentUser().getBio());
        }
        // The edit flag opens the crop editor once; removing it from the arguments stops the
        // editor from reopening on a later resume.
        if (getArguments().getBoolean("wantToEditProfile")) {
            openEditProfile();
            getArguments().remove("wantToEditProfile");
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }


    /**
     * Dismisses the dialog when the fragment stops so it does not stay attached to a window the
     * activity may tear down.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Sorts taps by view id. Most branches need a loaded profile and show the offline text while
     * userProfile is null; the bio edit button and the own-profile picture taps do not check it.
     */
    @Override
    public void onClick(final View view) {
        // handle button click here
        switch (view.getId()) {
            case R.id.rootrlProfileRapports:
                if (userProfile != null) {
                    // Opens the rapport list screen for this profile's user id.
                    final Intent intent = new Intent(getActivity(), WBRapportActivity.class);
                    intent.putExtra("item", AboutRapportsFragment.RapportTarget.RAPPORT_LIST);
                    intent.putExtra(WBRapportActivity.USER_ID_EXTRA, userProfile.getUserId());
                    startActivity(intent);
                } else {
                    notifier.showErrorText("The internet connection appears to be offline.");
                }
                break;
            case R.id.ll_buildrapport:
                if (userProfile == null) {
                    notifier.showErrorText("The internet connection appears to be offline.");
                    break;
                }
                showBuildRapportOptions();
                break;
            case R.id.ll_confidential_rapport:
                if (userProfile == null) {
                    notifier.showErrorText("The internet connection appears to be offline.");
                    break;
                }
                showConfidentialityOptions();
                break;
            case R.id.ll_rapport:
                if (userProfile != null) {
                    showConfidentialityOptions();
                } else {
                    notifier.showErrorText("The internet connection appears to be offline.");
                }
                break;
            case R.id.ll_rapport_request_sent:
                if (userProfile == null) {
                    notifier.showErrorText("The internet connection appears to be offline.");
                    break;
                }
                showRequestSentOptions();
                break;
            case R.id.ll_rapport_request_received:
                if (userProfile == null) {
                    notifier.showErrorText("The internet connection appears to be offline.");
                    break;
                }
                showRequestReceivedOptions();
                break;
            case R.id.ll_secure_message:{
            	if (userProfile == null) {
            	    notifier.showErrorText("The internet connection appears to be offline.");
            	    break;
            	}
            	
            	// An implicit intent by action name carries only the user id to whatever app
            	// handles it.
            	Intent intent = new Intent("com.equiis.communicator.message");
            	
            	// Set profile data
            	intent.putExtra("user_id", userProfile.getUserId());

            	// The communicator intents are started only if some app resolves them, which
            	// avoids ActivityNotFoundException.
            	if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            	    startActivity(intent);
                }
            	break;
            }
            case R.id.ll_secure_call:{
            	if (userProfile == null) {
            	    notifier.showErrorText("The internet connection appears to be offline.");
            	    break;
            	}
            	// Same pattern as the secure message branch, with the call action.
            	Intent intent = new Intent("com.equiis.communicator.call");

            	// Set profile data
            	intent.putExtra("user_id", userProfile.getUserId());

            	if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            	    startActivity(intent);
                }
            	break;
            }
            case R.id.ll_message:
                if (userProfile != null) {
                    // The dialog is shown before the chat details request and is dismissed by
                    // MessageCallback on success or failure.
                    showProgress();
                    // The request is kept in pendingMessage, because MessageCallback passes the
                    // same object to openConversationWithUser.
                    pendingMessage = buildMessageRequest();
                    ApiRequests.getMessageChatDetails(getActivity(), pendingMessage.toString(),
                            new MessageCallback());
                } else {
                    notifier.showErrorText("The internet connection appears to be offline.");
                }
                break;

            case R.id.ll_appreciate:
                if (userProfile != null) {
                    // The view is updated before the request is sent. With 4 appreciations the
                    // count shows 5 at once; if the request fails, ReviewCallback puts back 4 and
                    // the appreciate row.
                    showAppreciated();
                    ReviewCallback reviewCallback = new ReviewCallback();
                    MessageSender messageSender = new MessageSender(getActivity(), reviewCallback);
                    messageSender.sendReview(userProfile.getUserId(), "bio", "appreciate", null);
                } else {
                    notifier.showErrorText("The internet connection appears to be offline.");
                }

                break;
            case R.id.rlProfileImage:
            case R.id.iv_profile_pic_center:
            case R.id.iv_edit_profile_pic:
                // On the viewer's own profile, a tap on the picture, its frame or the edit badge
                // opens the crop editor; on another user's profile it opens the image viewer with
                // the picture URL.
                if(!isFriendProfile){
                    openEditProfile();
                    break;
                }
                if (userProfile != null) {
                    ActivityLauncher.openImageViewer(getActivity(), userProfile.getProfileImage());
                }
                break;
            case R.id.rootrlCommonTeams:
                if (userProfile != null) {
                    // Passes the other user's id, magic word and witty URL to the team list
                    // through its arguments.
                    final android.support.v4.app.Fragment team = new TeamListFragment();
                    final Bundle bundle = new Bundle();
                    bundle.putString("friendUserId", userProfile.getUserId());
                    bundle.putString("magic_word", userProfile.getMagicWord());
                    bundle.putString("witty_url", userProfile.getWittyUrl());
                    team.setArguments(bundle);
                    listener.openFragment(team, getClass().getName());
                } else {
                    notifier.showErrorText("The internet connection appears to be offline.");
                }
                break;
            case R.id.txtRemoveRapport:
                if (userProfile != null) {
                    confirmRemoveRapport(userProfile.getFirstName());
                } else {
                    notifier.showErrorText("The internet connection appears to be offline.");
                }
                break;
            case R.id.imgEditProfile:
                // The bio editor needs no loaded profile, so this branch has no null check.
                UpdateBioFragment updateBioFragment = new UpdateBioFragment();
                listener.openFragment(updateBioFragment, getClass().getName());
                break;
        }
    }

    /**
     * Asks for confirmation in a dialog that the back key cannot dismiss. The positive button
     * shows progress and builds a "remove" status change that carries the current confidentiality;
     * RemoveRapportCallback handles the reply. The name is filled into the confirmation message.
     */
    private void confirmRemoveRapport(final String name) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.remove_rapport_header));
        builder.setMessage(getString(R.string.remove_rapport_confirmation, name))
                .setCancelable(false).setPositiveButton(getString(R.string.teamexit_confirmoption),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        showProgress();
                        final JSONObject jsonObject = ApiRequests.changeRapportStatus(userProfile.getUserId(), "remove", userProfile.isConfidential());
                        new ApiRequest<JSONObject>(getActivity(), jsonObject,
                                "whereis", new RemoveRapportCallback());
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.teamexit_canceloption),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.cancel();
                            }
                        });

        builder.create().show();

    }

    /**
     * Opens the crop editor for the user's own picture, with the entity type passed as a
     * serializable argument.
     */
    private void openEditProfile() {
        final android.support.v4.app.Fragment PhotoFragment = new ImageCropFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable("EntityType", ImageCropFragment.EntityType.USER);
        PhotoFragment.setArguments(bundle);
        listener.openFragment(PhotoFragment, getClass().getName());
    }

    /**
     * Handles the reply to a build rapport request. The confidentiality flag is given at
     * construction, since the handler needs it to pick the rapport row and to store on the
     * profile.
     */
    private class RapportRequestCallback implements ResponseCallback {

        boolean confidential;

        @Override
        public void onError(final Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(final Object response) {
            handleRequestSuccess((JSONObject) response);
        }

        public RapportRequestCallback(final boolean isConfidential) {
            confidential = isConfidential;
        }

        /**
         * A "rapport_status" equal to confirmed marks the rapport as formed at once. Any other
         * value, including a missing key for which optString returns "", is treated as a pending
         * request sent by the viewer and shows the request-sent row.
         */
        public void handleRequestSuccess(final JSONObject jsonObject) {
            notifier.showSuccess(jsonObject.optString("message"));
            hideProgress();
            requestReceivedLayout.setVisibility(View.GONE);
            buildRapportLayout.setVisibility(View.GONE);
            if (jsonObject.optString("rapport_status").equals(Rapport.statusConfirmed)) {
                userProfile.setRapportStatus(Rapport.statusConfirmed);
                userProfile.setInitiator(false);
                requestSentLayout.setVisibility(View.GONE);
                if (confidential) {
                    rapportLayout.setVisibility(View.GONE);
                    confidentialRapportLayout.setVisibility(View.VISIBLE);
                } else {
                    rapportLayout.setVisibility(View.VISIBLE);
                    confidentialRapportLayout.setVisibility(View.GONE);
                }
            } else {
                userProfile.setRapportStatus(Rapport.statusPending);
                userProfile.setInitiator(true);
                requestSentLayout.setVisibility(View.VISIBLE);
                rapportLayout.setVisibility(View.GONE);
                confidentialRapportLayout.setVisibility(View.GONE);
            }
            userProfile.setConfidential(confidential);
        }

        /**
         * Logs the message, dismisses the dialog and shows the error; the views are left as they
         * were.
         */
        public void handleError(final ApiError error) {
            Log.d("problem sending request", error.message);
            hideProgress();
            notifier.showErrorMessage("Error", error.message);
        }
    }

    /**
     * Pairs with the optimistic appreciate update: success only logs, while an error restores the
     * previous count and row.
     */
    private class ReviewCallback implements ResponseCallback {

        @Override
        public void onError(final Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(final Object response) {
            handleReviewSuccess((String) response);
        }

        public void handleReviewSuccess(final String response) {
            Log.d(this.getClass().getSimpleName(), "review success");
        }

        public void handleError(final ApiError error) {
            Log.d("problem sending request", error.message);
            showAppreciateError(error);
        }
    }

    /**
     * On success the whole profile is reloaded with the dialog, which resets every row from the
     * new status, and the host is asked to refresh.
     */
    private class RemoveRapportCallback implements ResponseCallback {

        @Override
        public void onError(final Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(final Object response) {
            handleRemoveSuccess((JSONObject) response);
        }

        /**
         * The dialog is dismissed before loadProfile shows it again for the reload.
         */
        public void handleRemoveSuccess(final JSONObject jsonObject) {
            hideProgress();
            loadProfile(userAlias, false);
            listener.refreshCaptcha();
        }

        public void handleError(final ApiError error) {
            hideProgress();
            notifier.showErrorText(error.message);
        }
    }

    /**
     * Opens the conversation once the chat details arrive, using the same recipient JSON that was
     * sent.
     */
    private class MessageCallback implements ResponseCallback {

        @Override
        public void onError(final Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(final Object response) {
            handleMessageSent((JSONObject) response);
        }

        public void handleMessageSent(final JSONObject response) {
            hideProgress();
            // The second argument is true when the response has no "task" object; the greeting
            // name is passed along with it.
            ActivityLauncher.openConversationWithUser(pendingMessage, response.optJSONObject("task") == null, getActivity(),
                    userProfile.getGreetingName());
        }

        public void handleError(final ApiError error) {
            hideProgress();
            notifier.showErrorText(error.message);
        }
    }

    /**
     * Shows the three choices for a received request; positions follow the order given to
     * createLayout: 0 accepts, 1 accepts as confidential, 2 deletes. pendingAction is set before
     * each request so RapportActionCallback can read it when the reply arrives.
     */
    private void showRequestReceivedOptions() {

        final String deleteString = String.format(getActivity().getResources().getString(R.string.rapport_request_delete_note),
                userProfile.getFirstName());
        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();

        OptionsLayoutBuilder builder = new OptionsLayoutBuilder(getActivity());
        View optionsLayout = builder.createLayout(
                new OptionsLayoutBuilder.OptionItem(
                        "Accept rapport"),
                new OptionsLayoutBuilder.OptionItem(
                        "Accept with confidentiality",
                        getActivity().getString(R.string.rapport_request_confidential_label, userProfile.getFirstName()),
                        userProfile.getProfileImage()),
                new OptionsLayoutBuilder.OptionItem(
                        "Delete Request",
                        deleteString));

        builder.setListener(new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0: {
                        pendingAction = Rapport.statusConfirmed;
                        showProgress();
                        acceptRapport(false);
                        dialog.dismiss();
                        break;
                    }

                    case 1: {
                        pendingAction = Rapport.statusConfirmed;
                        acceptRapport(true);
                        dialog.dismiss();
                        break;
                    }

                    case 2: {
                        pendingAction = Rapport.statusDeleted;
                        deleteRapportRequest();
                        dialog.dismiss();
                        break;
                    }
                }
            }
        });

        dialog.setContent(optionsLayout);
        dialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Shows two choices: position 0 sends a plain rapport request and position 1 a confidential
     * one. Each sends the request through ApiRequest with a RapportRequestCallback that carries
     * the same flag.
     */
    private void showBuildRapportOptions() {

        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();

        OptionsLayoutBuilder builder = new OptionsLayoutBuilder(getActivity());
        View optionsLayout = builder.createLayout(
                new OptionsLayoutBuilder.OptionItem(
                        "Build rapport"),
                new OptionsLayoutBuilder.OptionItem(
                        "Build confidential rapport",
                        getActivity().getString(R.string.rapport_request_confidential_label, userProfile.getFirstName()),
                        userProfile.getProfileImage()));

        builder.setListener(new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0: {
                        showProgress();
                        final JSONObject jsonObject = ApiRequests.sendRapportRequest(userProfile.getUserId(), false);
                        new ApiRequest<JSONObject>(getActivity(), jsonObject,
                                "whereis", new RapportRequestCallback(false));
                        dialog.dismiss();
                        break;
                    }

                    case 1: {
                        showProgress();
                        final JSONObject jsonObject = ApiRequests.sendRapportRequest(userProfile.getUserId(), true);
                        new ApiRequest<JSONObject>(getActivity(), jsonObject,
                                "whereis", new RapportRequestCallback(true));
                        dialog.dismiss();
                        break;
                    }

                }
            }
        });

        dialog.setContent(optionsLayout);
        dialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Offers one choice, cancelling the request the viewer sent. The dialog is shown here because
     * cancelRapportRequest does not show it itself.
     */
    private void showRequestSentOptions() {

        final String teamOwnerName = getActivity().getString(R.string.team_request_owner_name, userProfile.getFirstName());

        OptionsLayoutBuilder builder = new OptionsLayoutBuilder(getActivity());
        View optionsLayout = builder.createLayout(
                new OptionsLayoutBuilder.OptionItem(
                        "Cancel your request",
                        teamOwnerName));

        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();
        builder.setListener(new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0: {
                        showProgress();
                        pendingAction = Rapport.statusCancelled;
                        cancelRapportRequest();
                        dialog.dismiss();
                        break;
                    }
                }
            }
        });


        dialog.setContent(optionsLayout);
        dialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Offers one option that flips the rapport's confidentiality. The title and text are chosen
     * from the state at the time the dialog opens, and the picture is added only when making the
     * rapport confidential.
     */
    private void showConfidentialityOptions() {

        final boolean confidential = userProfile.isConfidential();
        final String title;
        final AnchoredDialogFragment dialog = new AnchoredDialogFragment();

        if (confidential) {
            title = getString(R.string.remove_confidentiality);
        } else {
            title = getString(R.string.make_confidential);
        }

        final String text;
        if (confidential) {
            text = getActivity().getString(R.string.rapport_request_unconfidential_label, userProfile.getFirstName());
        } else {
            text = getActivity().getString(R.string.rapport_request_confidential_label, userProfile.getFirstName());
        }

        OptionsLayoutBuilder builder = new OptionsLayoutBuilder(getActivity());
        View lay = builder.createLayout(confidential
                ? new OptionsLayoutBuilder.OptionItem(title, text)
                : new OptionsLayoutBuilder.OptionItem(title, text, userProfile.getProfileImage()));

        builder.setListener(new OptionsLayoutBuilder.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                switch (position) {
                    case 0: {
                        // Uses the flag captured when the dialog opened, so the request asks for
                        // the opposite of the state shown in the dialog.
                        setConfidentiality(!confidential);
                        dialog.dismiss();
                        break;
                    }
                }
            }
        });

        dialog.setContent(lay);
        dialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Sends the new confidentiality for this user; ConfidentialityCallback updates the views.
     */
    private void setConfidentiality(final boolean isConfidential) {
        showProgress();

        ApiRequests.setRapportType(getActivity(), userProfile.getUserId(), isConfidential,
                new ConfidentialityCallback());

    }

    /**
     * Flips the cached flag locally instead of reading a new state from the reply.
     */
    private class ConfidentialityCallback implements ResponseCallback {

        @Override
        public void onError(final Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(final Object response) {
            handleToggleResponse((JSONObject) response);
        }

        /**
         * The success text is chosen from the state before the flip. For example, with
         * confidential true the viewer sees the removal text, the flag becomes false and the plain
         * rapport row replaces the confidential one. A reply without "message" throws
         * JSONException from getString, so nothing changes.
         */
        public void handleToggleResponse(final JSONObject jsonObject) {
            hideProgress();
            String message;
            try {
                message = jsonObject.getString("message");
                Log.i("UserProfileFragment", "message : " + message);
                if (message != null) {
                    if (userProfile.isConfidential()) {
                        notifier.showSuccess("You removed confidentiality of this rapport");
                    } else {
                        notifier.showSuccess("You now share a confidential rapport with " + userProfile.getFirstName());
                    }

                    userProfile.setConfidential((userProfile.isConfidential() ? false : true));
                    if (userProfile.isConfidential()) {
                        rapportLayout.setVisibility(View.GONE);
                        confidentialRapportLayout.setVisibility(View.VISIBLE);
                    } else {
                        rapportLayout.setVisibility(View.VISIBLE);
                        confidentialRapportLayout.setVisibility(View.GONE);
                    }
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }

        public void handleError(final ApiError error) {
            hideProgress();
            notifier.showErrorText(error.message);
        }
    }

    /**
     * The dialog closes only through cancel, not by a touch outside. Cancelling before any profile
     * has loaded calls finish() on getActivity(), since there is nothing to show.
     */
    private void showProgress() {
        // The message and cancel listener are set again on each call; setOnCancelListener replaces
        // the earlier listener rather than adding one.
        if (progressDialog != null) {
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (userProfile == null) {
                        getActivity().finish();
                    }
                }
            });
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog is not showing, so callbacks can call it without knowing
     * whether progress was shown.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends "accept" with the chosen confidentiality; the callback gets the same flag to choose
     * the rapport row.
     */
    public void acceptRapport(final boolean isConfidential) {
        showProgress();
        new RapportStatusRequest(getActivity(), new RapportActionCallback(isConfidential)).changeStatus(userProfile.getUserId(),
                "accept", isConfidential);
    }

    /**
     * Sends "delete_request"; the callback keeps its default non-confidential flag, which only the
     * accept branch reads.
     */
    public void deleteRapportRequest() {
        showProgress();
        new RapportStatusRequest(getActivity(), new RapportActionCallback()).changeStatus(userProfile.getUserId(),
                "delete_request", false);
    }

    /**
     * Sends "cancel_request" without showing progress itself; showRequestSentOptions has already
     * shown it.
     */
    public void cancelRapportRequest() {
        new RapportStatusRequest(getActivity(), new RapportActionCallback()).changeStatus(userProfile.getUserId(),
                "cancel_request", false);
    }

    /**
     * Handles the reply to accept, delete and cancel, and casts the response to a String message.
     * It relies on pendingAction, set by the options dialogs, to choose the view update.
     */
    private class RapportActionCallback implements ResponseCallback {

        boolean confidential = false;

        @Override
        public void onError(final Object error) {
            handleError((ApiError) error);
        }

        @Override
        public void onSuccess(final Object response) {
            handleActionSuccess((String) response);
        }


        public RapportActionCallback() {

        }

        public RapportActionCallback(final boolean isConfidential) {
            confidential = isConfidential;
        }

        public void handleActionSuccess(final String message) {
            hideProgress();
            notifier.showSuccess(message);
            if (pendingAction.equals(Rapport.statusConfirmed)) {
                profileRapportsLayout.setVisibility(View.VISIBLE);
                rapportsDivider.setVisibility(View.VISIBLE);
                // Shows the count plus one without changing the profile: a count of 2 appears as
                // 3.
                rapportsCountText.setText(String.valueOf((userProfile.getRapportCount() + 1)));
                buildRapportLayout.setVisibility(View.GONE);
                requestReceivedLayout.setVisibility(View.GONE);
                requestSentLayout.setVisibility(View.GONE);
                if (confidential) {
                    confidentialRapportLayout.setVisibility(View.VISIBLE);
                    rapportLayout.setVisibility(View.GONE);
                } else {
                    confidentialRapportLayout.setVisibility(View.GONE);
                    rapportLayout.setVisibility(View.VISIBLE);
                }
                // The flag is stored so a later confidentiality toggle starts from the accepted
                // state.
                userProfile.setConfidential(confidential);
            } else if (pendingAction.equals(Rapport.statusDeleted)
                    || pendingAction.equals(Rapport.statusCancelled)
                    || pendingAction.equals(Rapport.statusDecideLater)) {
                // After a request is deleted or cancelled, only the build rapport row remains.
                buildRapportLayout.setVisibility(View.VISIBLE);
                requestReceivedLayout.setVisibility(View.GONE);
                requestSentLayout.setVisibility(View.GONE);
            }
        }

        public void handleError(final ApiError error) {
            Log.d("problem sending request", error.message);
            hideProgress();
            notifier.showErrorMessage("Error", error.message);
        }
    }

    /**
     * Puts back the count stored on the profile, which showAppreciated never raised, together with
     * the appreciate row.
     */
    private void showAppreciateError(ApiError error) {
        appreciationsText.setText(userProfile.getBioAppreciationCount() + "");
        appreciateLayout.setVisibility(View.VISIBLE);
        unappreciateLayout.setVisibility(View.GONE);
        notifier.showErrorMessage("Error", error.message);
    }

    /**
     * Raises only the shown count, so showAppreciateError can restore the stored value.
     */
    private void showAppreciated() {
        appreciationsText.setText((userProfile.getBioAppreciationCount() + 1) + "");
        appreciateLayout.setVisibility(View.GONE);
        unappreciateLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Both callbacks update views only when isAdded() returns true. The placeholder callback does
     * nothing.
     */
    com.squareup.picasso.Target imageTarget = new com.squareup.picasso.Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
            // isAdded() is checked because the load can finish after the fragment is detached,
            // when getActivity() would be null.
            if (isAdded()) {
                Bitmap tempBm = BlurHelper.blurBitmapDefault(getActivity(), bitmap, 50);
                backgroundImage.setImageBitmap(tempBm);
                profilePic.setImageBitmap(bitmap);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (isAdded()) {
                // The error drawable is the greyed logo set through error() in bindProfileData; it
                // fills both the background and the picture.
                backgroundImage.setImageDrawable(errorDrawable);
                profilePic.setImageDrawable(errorDrawable);
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };
}
