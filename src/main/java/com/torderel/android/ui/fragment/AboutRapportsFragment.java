/*
 * Shows a screen with two short preview lists, one of rapports and one of suggested professionals,
 * each capped at three entries, with per-section progress, empty and error-with-retry states,
 * pull-to-refresh and links to the full lists. onCreate builds empty models and adapters,
 * onCreateView binds the views and starts both loads, and each response callback replaces the
 * shared model and adapter and then switches section visibility. Every load increments
 * pendingRequests and every callback outcome decrements it through finishLoading, so the refresh
 * spinner stops only after both requests settle. While resumed, the fragment listens on the app
 * bus, where a LogoutEvent retries whichever sections are still empty.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.RecentRequest;
import com.torderel.android.api.request.SearchRequest;
import com.torderel.android.adapter.RapportAdapter;
import com.torderel.android.adapter.RapportListAdapter;
import com.torderel.android.event.LogoutEvent;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.RapportSuggestionList;
import com.torderel.android.ui.activity.DashboardContainerActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.WBRapportActivity;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.WBLinearLayoutManager;
import com.torderel.android.util.UtilityFunctions;

/**
 * Acts as its own click listener for the three tappable layouts registered in onCreateView,
 * dispatching on view id in onClick.
 */
public class AboutRapportsFragment extends Fragment implements View.OnClickListener {

    ListView rapportsList;
    ListView professionalsList;
    RapportAdapter rapportAdapter;
    RapportListAdapter professionalAdapter;
    LinearLayoutManager rapportLayoutManager;
    LinearLayoutManager professionalLayoutManager;
    RelativeLayout seeAllProfessionalsLayout;
    RelativeLayout seeAllRapportsLayout;
    TextView rapportsHeader;
    TextView professionalsHeader;
    TextView rapportsEmptyText;
    TextView professionalsEmptyText;
    TextView professionalsTitle;
    LinearLayout professionalListLayout;
    LinearLayout rapportEmptyLayout;
    LinearLayout aboutInfoLayout;

    /**
     * Log tag, used only by scrollToTop when the scroll view has not been bound yet.
     */
    final String tag = AboutRapportsFragment.class.getSimpleName();
    private SnackbarHelper errorView;
    /**
     * Count of requests started but not yet answered; loadRapports and loadProfessionals add one,
     * and every success or error path subtracts one through finishLoading.
     */
    private int pendingRequests;
    /**
     * Page size sent to both requests; the literal 3 in the see-all checks matches it, so changing
     * one without the other puts the see-all link out of step with what the preview shows.
     */
    private int previewLimit;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;
    /**
     * Current rapports page, swapped wholesale on each successful load and reset to an empty page
     * by initAdapters; item clicks and the paging cursor both read from it.
     */
    private PersonPage rapports;
    /**
     * Current professionals list; unlike rapports it is never reset on error, so a failed reload
     * keeps the last good suggestions.
     */
    private RapportSuggestionList professionals;

    //progress&emptyView
    private RelativeLayout rapportMainLayout;
    private ProgressBar professionalsProgress;
    private ProgressBar rapportsProgress;
    private View aboveProfessionalsDivider;
    private View professionalsDivider;
    private View rapportsErrorView;
    private View professionalsErrorView;
    private ProgressBar rapportsErrorProgress;
    private Button rapportsRetryButton;
    private ProgressBar professionalsErrorProgress;
    private Button professionalsRetryButton;
    private ScrollView aboutScrollView;
    private View allProfessionalsDivider;
    private View allRapportsDivider;
    private View belowAllProfessionalsDivider;
    private Bus bus;

    /**
     * Re-measures both list views whenever a local broadcast with action "action.list_height_set"
     * arrives, using the same height helper the callbacks call after setting a new adapter.
     */
    BroadcastReceiver listHeightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already restricts delivery to this action, so the check only guards
            // against other intents sent to the same receiver.
            if (intent.getAction().equals("action.list_height_set")) {
                UtilityFunctions.setListViewHeightWithWidth(getActivity(), professionalsList);
                UtilityFunctions.setListViewHeightWithWidth(getActivity(), rapportsList);
            }
        }
    };

    /**
     * Registers the height receiver with the application's local broadcast manager as soon as the
     * fragment is attached; onStop is the only place it is unregistered.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        WBApplication.getBroadcastManager().registerReceiver(listHeightReceiver, new IntentFilter("action.list_height_set"));
    }

    /**
     * The preview size is fixed here, before any lifecycle call, so both requests use 3.
     */
    public AboutRapportsFragment() {
        previewLimit = 3;

    }

    /**
     * Adapters and models must exist before onCreateView, which hands them to the list views; the
     * activity is already attached here, so getActivity() is usable for the adapters and the
     * snackbar helper.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdapters();
        bus = WBApplication.getInstance().getBus();
        errorView = new SnackbarHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates without attaching to the container; the fragment manager adds the returned root
        // itself.
        rootView = inflater.inflate(com.equiis.collaborator.R.layout.fragment_about_reports, container, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(com.equiis.collaborator.R.id.srlMainRapportLayout);

        rapportMainLayout = (RelativeLayout) rootView.findViewById(com.equiis.collaborator.R.id.rlRapportMain);
        rapportsHeader = (TextView) rootView.findViewById(com.equiis.collaborator.R.id.txtAboutRapports);
        aboutInfoLayout = (LinearLayout) rootView.findViewById(com.equiis.collaborator.R.id.llRapportAboutInfo);
        aboutInfoLayout.setOnClickListener(this);
        professionalsHeader = (TextView) rootView.findViewById(com.equiis.collaborator.R.id.txtProfessionals);
        rapportsEmptyText = (TextView) rootView.findViewById(com.equiis.collaborator.R.id.txtRapportsListEmpty);
        professionalsEmptyText = (TextView) rootView.findViewById(com.equiis.collaborator.R.id.txtProfessionsListEmpty);

        rapportsList = (ListView) rootView.findViewById(com.equiis.collaborator.R.id.rv_rapport_frag);
        professionalsList = (ListView) rootView.findViewById(com.equiis.collaborator.R.id.rv_professional_frag);

        // These layout managers are built but never attached to the ListViews, which scroll by
        // their own means; only the adapters set below take effect.
        rapportLayoutManager = new WBLinearLayoutManager(getActivity().getBaseContext(),
                LinearLayoutManager.VERTICAL, false);
        rapportsList.setAdapter(rapportAdapter);

        professionalLayoutManager = new WBLinearLayoutManager(getActivity().getBaseContext(),
                LinearLayoutManager.VERTICAL, false);
        professionalsList.setAdapter(professionalAdapter);

        rapportsProgress = (ProgressBar) rootView.findViewById(com.equiis.collaborator.R.id.progressRapports);
        professionalsProgress = (ProgressBar) rootView.findViewById(com.equiis.collaborator.R.id.progressProfessionals);

        seeAllRapportsLayout = (RelativeLayout) rootView.findViewById(com.equiis.collaborator.R.id.rlSeeAllRapports);
        seeAllRapportsLayout.setOnClickListener(this);
        aboveProfessionalsDivider = rootView.findViewById(com.equiis.collaborator.R.id.dvdAboveProfessionals);
        professionalsDivider = rootView.findViewById(com.equiis.collaborator.R.id.dvdProfessionals);
        professionalsTitle = (TextView) rootView.findViewById(com.equiis.collaborator.R.id.txtProfessionals);
        professionalListLayout = (LinearLayout) rootView.findViewById(com.equiis.collaborator.R.id.llProfessionalList);
        rapportEmptyLayout = (LinearLayout) rootView.findViewById(com.equiis.collaborator.R.id.llRapportListEmpty);
        aboutScrollView = (ScrollView) rootView.findViewById(com.equiis.collaborator.R.id.svAboutRapports);
        allRapportsDivider = rootView.findViewById(com.equiis.collaborator.R.id.dvdAllRapports);
        seeAllProfessionalsLayout = (RelativeLayout) rootView.findViewById(com.equiis.collaborator.R.id.rlSeeAllProfessionals);
        seeAllProfessionalsLayout.setOnClickListener(this);
        allProfessionalsDivider = rootView.findViewById(com.equiis.collaborator.R.id.dvdAllProfessionals);
        belowAllProfessionalsDivider = rootView.findViewById(com.equiis.collaborator.R.id.dvdBelowAllProfessionals);

        rapportsErrorView = rootView.findViewById(com.equiis.collaborator.R.id.error_view_rapport);
        rapportsErrorProgress = (ProgressBar) rapportsErrorView.findViewById(com.equiis.collaborator.R.id.progressBar);
        rapportsRetryButton = (Button) rapportsErrorView.findViewById(com.equiis.collaborator.R.id.btn_list_retry);
        // The rapports and professionals error panels contain the same child ids (progressBar,
        // btn_list_retry), so their children are looked up inside each panel rather than from
        // rootView, and all start hidden.
        rapportsErrorView.setVisibility(View.GONE);
        rapportsRetryButton.setVisibility(View.GONE);
        rapportsErrorProgress.setVisibility(View.GONE);

        // With an empty rapports page, for example after a failed reload emptied it, the button
        // posts a LogoutEvent; retryPressed receives it while the fragment is resumed and retries
        // every empty section. Otherwise only rapports are retried, continuing from the last item.
        rapportsRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rapports.size() == 0) {
                    bus.post(new LogoutEvent());
                } else {
                    retryRapports();
                }
            }
        });

        professionalsErrorView = rootView.findViewById(com.equiis.collaborator.R.id.error_view_professionals);
        professionalsErrorProgress = (ProgressBar) professionalsErrorView.findViewById(com.equiis.collaborator.R.id.progressBar);
        professionalsRetryButton = (Button) professionalsErrorView.findViewById(com.equiis.collaborator.R.id.btn_list_retry);
        professionalsErrorView.setVisibility(View.GONE);
        professionalsRetryButton.setVisibility(View.GONE);
        professionalsErrorProgress.setVisibility(View.GONE);

        // Same pattern as the rapports button: an empty suggestion list goes through the bus so
        // both empty sections retry together, and a non-empty one retries professionals alone.
        professionalsRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (professionals.size() == 0) {
                    bus.post(new LogoutEvent());
                } else {
                    retryProfessionals();

                }
            }
        });

        // A pull starts both loads, so pendingRequests rises by two and the spinner is cleared
        // only when the second callback finishes.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadRapports(true);
                loadProfessionals();
            }
        });

        // The position indexes getItems2() of the same rapports page the adapter was built from.
        // The result goes to the hosting activity's onActivityResult with request code 2002, not
        // to this fragment.
        rapportsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                intent.putExtra("isFriendProfile", true);
                intent.putExtra("profile_option",
                        UserProfileActivity.UserProfileOption.VIEW_PROFILE);
                intent.putExtra("user_alias", rapports.getItems2().get(position).getAlias());
                getActivity().startActivityForResult(intent, 2002);
            }
        });

        // initializing refresh layout
        UtilityFunctions.setSwipeRefreshColors(refreshLayout);

        // Both loads start on every view creation, so returning to this fragment from the back
        // stack refetches the previews.
        loadRapports(true);
        loadProfessionals();

        return rootView;
    }

    /**
     * Swaps the retry button for the error panel's spinner so the user sees the attempt is
     * running; showProfessionals or showProfessionalsError hides both again.
     */
    private void retryProfessionals() {
        professionalsErrorProgress.setVisibility(View.VISIBLE);
        professionalsRetryButton.setVisibility(View.GONE);
        loadProfessionals();
    }

    /**
     * Passes reload=false, so the request continues from rapports.getLastItemId() instead of
     * starting fresh, and a failure keeps the current page instead of resetting it.
     */
    private void retryRapports() {
        rapportsErrorProgress.setVisibility(View.VISIBLE);
        rapportsRetryButton.setVisibility(View.GONE);
        loadRapports(false);
    }

    /**
     * Otto calls this for each LogoutEvent posted while the fragment is registered (onResume to
     * onPause); each empty section is retried independently, so two empty sections start two
     * requests.
     */
    @Subscribe
    public void retryPressed(LogoutEvent event) {
        if (rapports.size() == 0) retryRapports();
        if (professionals.size() == 0) retryProfessionals();
    }

    /**
     * Starts from empty models and fresh adapters bound to them; called from onCreate and again by
     * a failed reload, which also drops the rapports and professionals previously shown.
     */
    private void initAdapters() {
        rapports = new PersonPage();
        professionals = new RapportSuggestionList();
        rapportAdapter = new RapportAdapter(getActivity(), rapports);
        professionalAdapter = new RapportListAdapter(this, professionals);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reloads only the rapports section from the start; the professionals preview is left as is.
     */
    public void refresh() {
        loadRapports(true);
    }

    //load rapports
    private class RapportsCallback implements ResponseCallback {

        /**
         * True when the request started from an empty cursor; on error it decides whether the
         * shown state is discarded.
         */
        private boolean reload = false;

        @Override
        public void onError(Object o) {
            showRapportsError((ApiError) o);
        }

        @Override
        public void onSuccess(Object o) {
            showRapports((PersonPage) o);
        }

        public RapportsCallback(boolean reload) {
            this.reload = reload;
        }

        /**
         * Replaces the fragment's page with the response before any view logic, so later clicks
         * and cursors read the new data.
         */
        public void showRapports(PersonPage rapports) {
            rapportsProgress.setVisibility(View.GONE);
            AboutRapportsFragment.this.rapports = rapports;

            rapportsErrorView.setVisibility(View.GONE);
            rapportsErrorProgress.setVisibility(View.GONE);
            rapportsRetryButton.setVisibility(View.GONE);

            rapportsList.setVisibility(View.VISIBLE);

            // An empty page hides the list, its dividers and the see-all link, and shows the
            // empty-state layout instead.
            if (AboutRapportsFragment.this.rapports.getItems2().size() == 0) {
                aboveProfessionalsDivider.setVisibility(View.GONE);
                rapportsList.setVisibility(View.GONE);
                allRapportsDivider.setVisibility(View.GONE);
                seeAllRapportsLayout.setVisibility(View.GONE);
                rapportEmptyLayout.setVisibility(View.VISIBLE);

            } else {
                aboveProfessionalsDivider.setVisibility(View.VISIBLE);
                rapportEmptyLayout.setVisibility(View.GONE);

                // See-all appears only when there are more rapports than the three previewed;
                // total 5 shows it, total 3 hides it.
                if (AboutRapportsFragment.this.rapports.total > 3) {
                    allRapportsDivider.setVisibility(View.VISIBLE);
                    seeAllRapportsLayout.setVisibility(View.VISIBLE);
                } else {
                    allRapportsDivider.setVisibility(View.GONE);
                    seeAllRapportsLayout.setVisibility(View.GONE);
                }

                // Header is the rapports string passed through pluralize with the total and then
                // capitalizeFirst, followed by " - " and the total; with total 5 it ends in " -
                // 5".
                String header = UtilityFunctions.capitalizeFirst(UtilityFunctions.pluralize(getString(com.equiis.collaborator.R.string.rapports_header),
                        AboutRapportsFragment.this.rapports.total, false))
                        + " - "
                        + AboutRapportsFragment.this.rapports.total;

                rapportsHeader.setText(header);
                // A new adapter is bound for each response because the page object itself was
                // replaced; the list height is recalculated right after so it fits the new rows.
                rapportAdapter = new RapportAdapter(getActivity(), AboutRapportsFragment.this.rapports);
                rapportsList.setAdapter(rapportAdapter);
                UtilityFunctions.setListViewHeightWithWidth(getActivity(), rapportsList);
            }
            // Runs on both the empty and non-empty branch, so the pending count always drops once
            // per response.
            finishLoading();
        }

        public void showRapportsError(ApiError error) {
            // Only a fresh load discards existing data; a retry that continues from the last item
            // keeps the current page.
            if (reload) {
                initAdapters();
            }

            rapportsProgress.setVisibility(View.GONE);
            rapportsList.setVisibility(View.GONE);
            rapportsErrorView.setVisibility(View.VISIBLE);
            rapportAdapter.notifyDataSetChanged();
            rapportsErrorProgress.setVisibility(View.GONE);
            rapportsRetryButton.setVisibility(View.VISIBLE);
            // The snackbar receives the whole ApiError, while the professionals error path passes
            // a title string and error.message separately.
            errorView.showErrorResponse(error);
            finishLoading();
        }
    }

    /**
     * Counts the request before sending it, so finishLoading cannot see zero while the call is
     * still in flight. reload=true sends an empty cursor, and false sends the current page's last
     * item id; both ask for previewLimit items.
     */
    private void loadRapports(boolean reload) {
        pendingRequests++;
        if (reload) {
            new SearchRequest(getActivity(), new RapportsCallback(reload)).search(previewLimit, true, "",
                    "0");
        } else {
            new SearchRequest(getActivity(), new RapportsCallback(reload)).search(previewLimit, true,
                    rapports.getLastItemId(), "0");
        }
    }

    /**
     * Opens the full rapports list by passing RapportTarget.RAPPORT_LIST as the "item" extra; the
     * about-info click sends ABOUT_RAPPORT to the same activity.
     */
    private void showAllRapports() {
        Intent intent = new Intent(getActivity(), WBRapportActivity.class);
        intent.putExtra("item",
                RapportTarget.RAPPORT_LIST);
        startActivity(intent);
    }

    /**
     * Opens the suggestions screen through the dashboard container, using the chooser fragment's
     * RAPPORT_SUGGESTION destination as the "item" extra.
     */
    private void showAllRapportSuggestions() {
        Intent intent = new Intent(getActivity(), DashboardContainerActivity.class);
        intent.putExtra("item",
                DashboardChooserFragment.OnDestinationSelectedListener.Destination.RAPPORT_SUGGESTION);
        startActivity(intent);
    }

    //load professionals
    private void loadProfessionals() {
        // Always asks for a fresh first page of previewLimit suggestions with a null cursor; there
        // is no continue-from-last path as there is for rapports.
        pendingRequests++;
        new RecentRequest(getActivity(), new ProfessionalsCallback()).request(previewLimit, true, null);
    }

    private class ProfessionalsCallback implements ResponseCallback {

        @Override
        public void onError(Object o) {
            showProfessionalsError((ApiError) o);
        }

        @Override
        public void onSuccess(Object o) {
            showProfessionals((RapportSuggestionList) o);
        }

        public void showProfessionals(RapportSuggestionList professionals) {
            professionalsProgress.setVisibility(View.GONE);
            AboutRapportsFragment.this.professionals = professionals;

            professionalsErrorView.setVisibility(View.GONE);
            professionalsErrorProgress.setVisibility(View.GONE);
            professionalsRetryButton.setVisibility(View.GONE);

            professionalsList.setVisibility(View.VISIBLE);

            // An empty suggestion list collapses the whole professionals section through
            // showNoProfessionals instead of showing an empty list.
            if (AboutRapportsFragment.this.professionals.getSuggestions().size() == 0) {
                showNoProfessionals();

            } else {
                professionalsTitle.setVisibility(View.VISIBLE);
                professionalsDivider.setVisibility(View.VISIBLE);
                professionalListLayout.setVisibility(View.VISIBLE);

                // Same threshold as rapports: suggestionCount 4 or more shows the see-all link,
                // and 3 or fewer hides it.
                if (AboutRapportsFragment.this.professionals.suggestionCount > 3) {
                    allProfessionalsDivider.setVisibility(View.VISIBLE);
                    seeAllProfessionalsLayout.setVisibility(View.VISIBLE);
                } else {
                    allProfessionalsDivider.setVisibility(View.GONE);
                    seeAllProfessionalsLayout.setVisibility(View.GONE);
                }
                // The divider below see-all is shown for any non-empty list, even when the see-all
                // row itself is hidden.
                belowAllProfessionalsDivider.setVisibility(View.VISIBLE);
                professionalsEmptyText.setVisibility(View.GONE);

                professionalAdapter = new RapportListAdapter(AboutRapportsFragment.this, AboutRapportsFragment.this.professionals);
                professionalsList.setAdapter(professionalAdapter);
                UtilityFunctions.setListViewHeightWithWidth(getActivity(), professionalsList);
            }
            finishLoading();
        }

        public void showProfessionalsError(ApiError error) {
            professionalsProgress.setVisibility(View.GONE);
            errorView.showErrorMessage(getActivity().getString(com.equiis.collaborator.R.string.error_message_title), error.message);
            professionalsList.setVisibility(View.GONE);
            professionalsErrorView.setVisibility(View.VISIBLE);
            // Notifies the current adapter, which still holds the last good suggestions, since the
            // professionals model is not cleared on error.
            professionalAdapter.notifyDataSetChanged();
            professionalsErrorProgress.setVisibility(View.GONE);
            professionalsRetryButton.setVisibility(View.VISIBLE);
            finishLoading();
        }
    }

    /**
     * Hides the title, dividers, list and see-all row, and leaves only the empty-state text
     * visible.
     */
    public void showNoProfessionals() {
        professionalsDivider.setVisibility(View.GONE);
        professionalsTitle.setVisibility(View.GONE);
        professionalListLayout.setVisibility(View.GONE);
        professionalsList.setVisibility(View.GONE);
        professionalsEmptyText.setVisibility(View.VISIBLE);
        allProfessionalsDivider.setVisibility(View.GONE);
        belowAllProfessionalsDivider.setVisibility(View.GONE);
        seeAllProfessionalsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means LogoutEvents posted while the
        // fragment is paused are not delivered to retryPressed.
        bus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check only matters if onPause runs without onCreate having set the bus.
        if (bus != null) bus.unregister(this);
    }

    /**
     * Can be called before onCreateView binds the scroll view, in which case it only logs.
     */
    public void scrollToTop() {
        if (aboutScrollView != null) {
            aboutScrollView.smoothScrollTo(0, 0);
        } else {
            Log.i(tag, "scrollToTop: nsAboutRapport is null");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onAttach; the receiver stays registered from attach until
        // the fragment is stopped.
        WBApplication.getBroadcastManager().unregisterReceiver(listHeightReceiver);
    }

    @Override
    public void onClick(View v) {
        // Ids match the three layouts given this listener in onCreateView; any other id falls
        // through and does nothing.
        switch (v.getId()) {
        case com.equiis.collaborator.R.id.rlSeeAllRapports:
            showAllRapports();
            break;
        case com.equiis.collaborator.R.id.rlSeeAllProfessionals:
            showAllRapportSuggestions();
            break;
        case com.equiis.collaborator.R.id.llRapportAboutInfo:
            Intent intent = new Intent(getActivity(), WBRapportActivity.class);
            intent.putExtra("item",
                    RapportTarget.ABOUT_RAPPORT);
            startActivity(intent);
            break;
        }
    }

    /**
     * Stops the refresh indicator and scrolls to the top once all pending requests have finished.
     */
    private void finishLoading() {
        // Example: a pull-to-refresh sets the count to 2; the first callback brings it to 1 and
        // does nothing, and the second brings it to 0, which stops the spinner and scrolls the
        // page to the top.
        pendingRequests--;

        if (pendingRequests <= 0) {
            refreshLayout.setRefreshing(false);
            scrollToTop();
        }
    }

    /**
     * Screen selector sent as the "item" extra to WBRapportActivity; each constant stores an int
     * code, but this class passes the enum itself.
     */
    public enum RapportTarget {
        RAPPORT_LIST(1),
        ABOUT_RAPPORT(2);

        private final int value;

        private RapportTarget(int value) {
            this.value = value;
        }
    }

}
