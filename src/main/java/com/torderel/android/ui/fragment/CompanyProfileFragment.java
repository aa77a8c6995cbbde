/*
 * Shows one company's profile, fetched by the alias in the fragment arguments, and lets the user
 * appreciate the company. onCreate builds an empty WBCompany and adapters, onCreateView binds the
 * views and calls loadCompany, and CompanyProfileCallback swaps in the fetched company, rebuilds
 * the fact rows and the key-member adapter, then calls populateViews to fill text, buttons and the
 * logo through the Picasso target. A swipe reloads without the blocking dialog. Two API error
 * codes leave the screen or send the user to a time-correction activity whose result, under
 * request code 2002, either reloads or finishes. Tapping appreciate raises the count at once and
 * puts it back if the review request fails.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.torderel.android.WBApplication;
import com.torderel.android.adapter.FactAdapter;
import com.torderel.android.adapter.KeyMemberAdapter;
import com.torderel.android.api.request.CompanyRequest;
import com.torderel.android.api.request.MessageSender;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.errorhandling.GetServerTimeActivity;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Fact;
import com.torderel.android.model.Logger;
import com.torderel.android.model.WBCompany;
import com.torderel.android.ui.activity.CompanyProfileActivity;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.ui.view.WBExtendedListView;
import com.torderel.android.util.BlurHelper;

/**
 * The host activity must implement CompanyProfileListener (enforced in onAttach), and
 * populateViews and onActivityCreated also cast it to CompanyProfileActivity, so any other host
 * fails with a ClassCastException.
 */
public class CompanyProfileFragment extends Fragment implements OnClickListener {

    private CompanyProfileFragment.CompanyProfileListener listener;

    private SwipeRefreshLayout swipeRefresh;

    private com.android.volley.toolbox.ImageLoader imageLoader;

    private ImageView logoImage;
    private ThumbnailImageView logoView;

    private RelativeLayout factsSection;
    private TextView emptyMembersText;
    private TextView appreciationsText;
    private TextView nameText;

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a local one
     * could be collected before the image arrives. Both callbacks check isAdded() so that a load
     * finishing after the fragment has detached touches no views and does not call getActivity().
     */
    Target picassoTarget =
            new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    Logger.logInfo("image from : ", from.name());
                    if (isAdded()) {
                        // One download serves two views: a blurred copy becomes the background,
                        // and the sharp original goes into the centre thumbnail.
                        Bitmap blurredBitmap = BlurHelper.blurBitmapDefault(getActivity(), bitmap, 50);
                        logoImage.setImageBitmap(blurredBitmap);
                        logoView.setImageBitmap(bitmap);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Logger.logInfo("image from : ", "error");
                    if (isAdded()) {
                        // The drawable here is the wb_logo_greyed error image requested in
                        // populateViews, so a failed load still hides the spinner and shows the
                        // greyed logo.
                        logoImage.setImageDrawable(errorDrawable);
                        logoView.setImageDrawable(errorDrawable);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };


    private TextView brandText;
    private TextView locationText;
    private TextView keyMemberLabel;
    private WBExtendedListView keyMembersList;

    private LinearLayout appreciateButton;
    private LinearLayout unappreciateButton;

    private FactAdapter factsAdapter;
    private KeyMemberAdapter keyMembersAdapter;

    private SnackbarHelper messageDialog;
    private View rootView;

    private LinearLayout factsContainer;
    private View factsDivider;
    /**
     * Starts as the empty WBCompany from onCreate and is replaced whole by each successful fetch,
     * so the click handlers and showError always read the most recently loaded company.
     */
    private WBCompany company;
    private boolean isRefreshing;
    private String companyAlias;

    private ProgressDialog progressDialog;

    LayoutInflater layoutInflater;
    private ProgressBar progressBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageDialog = new SnackbarHelper(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        // An empty company lets both adapters be built and attached before any network data
        // exists.
        company = new WBCompany();
        factsAdapter = new FactAdapter(getActivity(), company.getFacts());
        keyMembersAdapter = new KeyMemberAdapter(getActivity(),company.getMembers());
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_company_profile, container, false);
        bindViews(inflater);

        // A missing argument falls back to the empty string, which is still passed on to
        // fetchCompany.
        companyAlias = getArguments().getString("company_alias", "") ;
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(true);
                // true marks this as a refresh, so loadCompany skips the blocking dialog because
                // the swipe spinner already shows progress.
                loadCompany(companyAlias, true);
            }
        });

        // The first load is not a refresh, so it shows the blocking progress dialog.
        loadCompany(companyAlias, false);

        return rootView;
    }


    private void bindViews(LayoutInflater inflater) {

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.srlCompanyProfile);
        imageLoader = WBApplication.getInstance().getImageLoader();
        logoImage = (ImageView) rootView.findViewById(R.id.imgCompanyProfile);
        logoView = (ThumbnailImageView) rootView.findViewById(R.id.iv_company_pic_center);
        logoView.setOnClickListener(this);
        logoView.setImageViewShape(1);
        factsSection = (RelativeLayout) rootView.findViewById(R.id.rlSeeFacts);
        emptyMembersText = (TextView) rootView.findViewById(R.id.txtMembersListEmpty);
        appreciationsText = (TextView) rootView.findViewById(R.id.txtCompanyAppreciations);
        nameText = (TextView) rootView.findViewById(R.id.txtCompanyName);
        brandText = (TextView) rootView.findViewById(R.id.txtCompanyBrand);
        locationText = (TextView) rootView.findViewById(R.id.txtCompanyLocation);
        keyMemberLabel = (TextView) rootView.findViewById(R.id.txtKeyMember);
        keyMembersList = (WBExtendedListView) rootView.findViewById(R.id.lvKeyMembers);
        // This attaches the placeholder adapter over the empty member list; onCompanyLoaded later
        // builds a new adapter and attaches that one.
        keyMembersList.setAdapter(keyMembersAdapter);
        factsDivider = rootView.findViewById(R.id.dvdFactList);

        appreciateButton = (LinearLayout) rootView.findViewById(R.id.ll_appreciate);
        appreciateButton.setOnClickListener(this);
        unappreciateButton = (LinearLayout) rootView.findViewById(R.id.ll_unappreciate);

        factsContainer = (LinearLayout) rootView.findViewById(R.id.ll_facts);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar) ;

    }


    private void loadCompany(String companyAlias, boolean isRefresh) {
        // Only the first load and the reload after the time-correction screen get the dialog;
        // pull-to-refresh relies on its own spinner.
        if (!isRefresh)
            showProgress();


        // The callback keeps isRefresh so that onCompanyLoaded can pass it on to renderFacts.
        CompanyRequest request = new CompanyRequest(getActivity(), new CompanyProfileCallback(isRefresh));
        request.fetchCompany(companyAlias);
    }

    private void showProgress() {
        if (progressDialog != null) {
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // If no company name has been loaded yet, cancelling the dialog with back
                    // closes the whole activity instead of leaving an empty profile on screen.
                    if (TextUtils.isEmpty(company.getName()))
                        getActivity().finish();
                }
            });

            progressDialog.show();

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast is the only check of the host type; a host that does not implement
            // CompanyProfileListener fails here with a rethrown ClassCastException.
            listener = (CompanyProfileListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the fragment is destroyed would leak its window, so it is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_appreciate:
                // The UI is updated before the request is sent. For example, a count of 4 shows 5
                // at once; if the request fails, ReviewCallback.onError calls showError, which
                // puts 4 back.
                markAppreciated();
                MessageSender messageSender = new MessageSender(getActivity(), new ReviewCallback());
                // The review request is built from the id, magic word and owner URL of the
                // currently loaded company.
                messageSender.sendCompanyReview(company.getCompanyId(), company.getMagicWord(), company.getOwnerWittyUrl());
                break;
            case R.id.iv_company_pic_center:
                // The image viewer opens with whatever thumbnail URL the current company has,
                // which may be empty before a load finishes.
                if (company != null)
                    ActivityLauncher.openImageViewer(getActivity(),company.getThumbnailUrl());
                break;
            default:
                break;
        }
    }

    private class ReviewCallback implements ResponseCallback {
        @Override
        public void onError(Object result) {
            onReviewFailed((ApiError) result);
        }

        @Override
        public void onSuccess(Object result) {
            onReviewSent((String) result);
        }


        public void onReviewSent(String rawResult) {
            // Success is only logged, because markAppreciated has already updated the count and
            // the buttons.
            Log.d(getClass().getSimpleName(), "review success");

        }

        public void onReviewFailed(ApiError message) {
            Log.d("problem sending request", message.message);
            // showError puts back the server count and the appreciate button, undoing
            // markAppreciated.
            showError(message);
        }
    }

    private void populateViews() {
        // Set action bar title
        ((CompanyProfileActivity) getActivity()).setTitleAndSubtitle
                (getString(R.string.profile_main_header), null);
        // The spinner is shown here and hidden only by the Picasso target callbacks or by
        // showDefaultLogo, so it stays up until an image or the fallback logo is in place.
        progressBar.setVisibility(View.VISIBLE);
        // A URL that is empty, or whose trimmed text is "null" in any case (for example " NULL "),
        // skips Picasso and uses the built-in greyed logo instead.
        if ( ! TextUtils.isEmpty(company.getThumbnailUrl()) && !company.getThumbnailUrl().trim().equalsIgnoreCase("null") )
        {
            Picasso.with(getContext()).load(company.getThumbnailUrl()).error(R.drawable.wb_logo_greyed).into(picassoTarget);
        }
        else {
            showDefaultLogo();
        }


        // Each optional field hides its TextView when empty, so the layout collapses around the
        // fields that are missing.
        if (TextUtils.isEmpty(company.getName()))
            nameText.setVisibility(View.GONE);
        else
            nameText.setText(company.getName());

        if (TextUtils.isEmpty(company.getLocation()))
            locationText.setVisibility(View.GONE);
        else
            locationText.setText(company.getLocation());

        if (TextUtils.isEmpty(company.getBrand()))
            brandText.setVisibility(View.GONE);
        else
            brandText.setText(company.getBrand());

        // Concatenating with "" passes text to setText; passing the int directly would make
        // Android look it up as a string resource id.
        appreciationsText.setText("" + company.getAppreciationCount());

        // Exactly one of the two buttons is visible, chosen by whether the company is already
        // appreciated.
        if (company.isAppreciated()) {
            appreciateButton.setVisibility(View.GONE);
            unappreciateButton.setVisibility(View.VISIBLE);
        } else {
            appreciateButton.setVisibility(View.VISIBLE);
            unappreciateButton.setVisibility(View.GONE);
        }

        if(swipeRefresh.isRefreshing())
        swipeRefresh.setRefreshing(false) ;

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

    }

    /**
     * Mirrors the Picasso success path with the bundled greyed logo: the sharp image goes in the
     * thumbnail and a blurred copy in the background.
     */
    private void showDefaultLogo() {
        Bitmap companyLogoDefaultBitmap  = BitmapFactory.decodeResource(getResources(),
                R.drawable.wb_logo_greyed);
        logoView.setImageBitmap(companyLogoDefaultBitmap);
        Bitmap blurredBitmap = BlurHelper.blurBitmapDefault(getActivity(), companyLogoDefaultBitmap   , 50);
        logoImage.setImageBitmap(blurredBitmap);
        progressBar.setVisibility(View.GONE);

    }


    /**
     * refresh is fixed when the request is made and tells onCompanyLoaded whether the load came
     * from pull-to-refresh.
     */
    private class CompanyProfileCallback implements ResponseCallback {
        boolean refresh = false;

        @Override
        public void onError(Object result) {
            onCompanyFailed((ApiError) result);
        }

        @Override
        public void onSuccess(Object result) {
            onCompanyLoaded((WBCompany) result);
        }

        public CompanyProfileCallback(boolean refresh) {
            this.refresh = refresh;
        }

        /**
         * Any exception while binding the new company is caught and shown as an error message, so
         * a malformed response does not crash the fragment.
         */
        public void onCompanyLoaded(WBCompany company) {
            try {
                CompanyProfileFragment.this.company = company;

                // The facts section and its divider appear only when at least one fact exists;
                // otherwise both are removed from the layout.
                if (CompanyProfileFragment.this.company.getFacts().size() > 0) {
                    factsSection.setVisibility(View.VISIBLE);
                    factsDivider.setVisibility(View.VISIBLE);
                    factsAdapter = new FactAdapter(getActivity(), CompanyProfileFragment.this.company.getFacts());
                    renderFacts(refresh);
                } else {
                    factsSection.setVisibility(View.GONE);
                    factsDivider.setVisibility(View.GONE);
                }

                // A fresh adapter over the new member list is attached, replacing the placeholder
                // one bound in bindViews.
                keyMembersAdapter = new KeyMemberAdapter(getActivity(), CompanyProfileFragment.this.company.getMembers());
                keyMembersList.setAdapter(keyMembersAdapter);
                populateViews();
            } catch (Exception ex) {
                ex.printStackTrace();
                messageDialog.showErrorMessage("Error", ex.getMessage());
            }
        }


        public void onCompanyFailed(ApiError message) {
            // Both progress indicators are cleared first, so that every error branch below leaves
            // no spinner or dialog behind.
            isRefreshing = false;
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // For this code the access-denied screen is launched and the profile activity closes.
            if (message.code.intValue() == ApiError.CODE_32011) {
                    ActivityLauncher.launchAccessDenied(  R.drawable.access_denied_company,R.string.access_denied ,R.string.access_denied_company_profile  , true,  getActivity());
                    getActivity().finish();
            }  else if (message.code.intValue() == ApiError.CODE_99998) {
                // Let the user correct the device time, then reload on return
                Intent intent = new Intent(getActivity(),GetServerTimeActivity.class);
                // The extras tell GetServerTimeActivity that it was opened from a profile and
                // which error message to show.
                intent.putExtra("isFromProfile",true);
                intent.putExtra("error", message.message);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Request code 2002 is matched in onActivityResult, which reloads on RESULT_OK and
                // finishes on RESULT_CANCELED.
                startActivityForResult(intent,2002);
            }
            else {
                // Any other error code only shows the message and leaves the current screen as it
                // is.
                messageDialog.showErrorMessage(getActivity()
                        .getString(R.string.error_message_title), message.message);
            }
        }
    }

    /**
     * Declares no methods; it serves only as the type that onAttach requires the host activity to
     * implement.
     */
    public interface CompanyProfileListener {

    }


    private void renderFacts(boolean refresh) {
        // Existing rows are cleared before the facts are drawn again.
        factsContainer.removeAllViews();

        // Each fact becomes one inflated row_fact showing its tag and its value, added straight
        // into factsContainer; for example, 3 facts give 3 rows.
        for (int i = 0; i < company.getFacts().size(); i++) {
            RelativeLayout factItem = (RelativeLayout) layoutInflater.inflate(R.layout.row_fact, null);
            Fact fact = (Fact) company.getFacts().get(i);
            ((TextView) factItem.findViewById(R.id.txtTagName)).setText(fact.getTag());
            ((TextView) factItem.findViewById(R.id.txtTagValue)).setText(fact.getTagValue());
            factsContainer.addView(factItem);
        }

    }


    private void showError(ApiError message) {

        // Restores the count from the loaded company and shows the appreciate button again, which
        // undoes the optimistic change made by markAppreciated.
        appreciationsText.setText("" + company.getAppreciationCount());
        appreciateButton.setVisibility(View.VISIBLE);
        unappreciateButton.setVisibility(View.GONE);
        messageDialog.showErrorMessage("Error", message.message);

    }

    private void markAppreciated() {
        // Shows the server count plus one; for example, 4 becomes 5. The company object itself is
        // not changed.
        appreciationsText.setText("" + (company.getAppreciationCount() + 1));
        appreciateButton.setVisibility(View.GONE);
        unappreciateButton.setVisibility(View.VISIBLE);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the time screen returns OK, the profile reloads with the blocking dialog, as on
        // the first load.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2002:
                    loadCompany(companyAlias, false);
                    break;
                default:
                    break;

            }

        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == 2002) {
            // Leaving the time screen with RESULT_CANCELED closes the profile, since the company
            // could not be loaded.
            getActivity().finish();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs once the host activity exists, and it needs that host to be a
        // CompanyProfileActivity to enable its up button.
        super.onActivityCreated(savedInstanceState);
        ((CompanyProfileActivity) getActivity()).showHomeUp();
    }



}
