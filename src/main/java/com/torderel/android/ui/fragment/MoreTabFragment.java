/*
 * Builds the "more" tab. It shows the current user's name, thumbnail, designation and company
 * (read from AppSettings), the app version and a notification switch, and sends taps on each row
 * to other activities or the browser. After the views are wired, loadData starts two asynchronous
 * requests. GameRequest fetches NotificationSettings into SettingsCallback, and RecordRequest
 * loads the user's profile into UserProfileCallback; that callback copies the fields into the
 * shared current user and redraws the header. Toggling the switch submits the settings through
 * NotificationCallback, which undoes the toggle on error. Logout is confirmed in a dialog and
 * handed to the host activity through LogoutListener. The fragment listens on the Otto bus only
 * between onResume and onPause.
 */
package com.torderel.android.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.GameRequest;
import com.torderel.android.api.request.RecordRequest;
import com.torderel.android.event.LogoutEvent;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.NotificationSettings;
import com.torderel.android.model.UserProfile;
import com.torderel.android.sc.presentation.ui.activities.SecureContactsActivity;
import com.torderel.android.trash.TrashActivity;
import com.torderel.android.ui.activity.CompanyProfileActivity;
import com.torderel.android.ui.activity.MoreTabActivity;
import com.torderel.android.ui.activity.UserProfileActivity;
import com.torderel.android.ui.activity.VerifyEmailActivity;
import com.torderel.android.ui.activity.WBSettingsActivity;
import com.torderel.android.ui.helper.ActivityLauncher;
import com.torderel.android.ui.view.SnackbarHelper;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.SessionManager;
import com.torderel.android.util.UtilityFunctions;

import org.json.JSONObject;

public class MoreTabFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {


    /**
     * Static cache shared by every instance; getAppVersionName fills it once per process.
     */
    private static String versionName;
    /**
     * Starts as a default object from onCreate and is replaced by SettingsCallback on each
     * successful load; the switch listener changes whichever object is current.
     */
    NotificationSettings settings;
    private SnackbarHelper alertHelper;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout refreshLayout;
    private com.squareup.otto.Bus eventBus;
    private View rootView;
    private SwitchCompat notificationSwitch;
    private TextView versionView;
    private TextView usernameView;
    private TextView designationView;
    private TextView companyView;
    private ThumbnailImageView thumbnailView;
    private RelativeLayout currentUserLayout;
    private RelativeLayout eventsLayout;
    private RelativeLayout teamsLayout;
    private RelativeLayout reportsLayout;
    private RelativeLayout changePasswordLayout;
    private RelativeLayout helpLayout;
    private RelativeLayout companyLayout;
    private RelativeLayout verifyLayout;
    private RelativeLayout logoutLayout;
    private RelativeLayout privacyLayout;
    /**
     * Set once by performLogout and never cleared in this class, so this instance ignores later
     * logout confirmations.
     */
    private boolean loggingOut;
    private String websiteUrl;
    private final String logTag = "WBMoreTabFragment";
    /**
     * Assigned in onAttach by casting the host activity.
     */
    private LogoutListener logoutListener;

    /**
     * Returns the application version name;
     *
     * @param context for which the version name should be returned
     * @return the cached version name, or "not available" if it cannot be read
     */
    public static String getAppVersionName(Context context) {
        // The lookup runs only on the first call; later calls return the cached value whatever
        // context is passed.
        if (versionName == null) {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // The local shadows the static field and keeps the fallback text if the package lookup
            // throws.
            String versionName = "not available";
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The fallback is cached too, so a failed lookup is not retried.
            MoreTabFragment.versionName = versionName;
        }
        return MoreTabFragment.versionName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog and snackbar helper are bound to the activity here, before any view exists,
        // and are reused for every request.
        progressDialog = new ProgressDialog(getActivity());
        alertHelper = new SnackbarHelper(getActivity());
        settings = new NotificationSettings();
        // The bus is fetched only here; onResume registers on it.
        eventBus = WBApplication.getInstance().getBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_wb_more_tab, container, false);
        // initViews must run before loadData, because loadData writes versionView and the
        // callbacks it starts use refreshLayout and the switch.
        initViews();
        loadData();
        return rootView;
    }

    private void loadData() {
        // The application context is enough for the package lookup and does not tie the cache to
        // this activity.
        String versionName = MoreTabFragment.getAppVersionName(getActivity().getApplicationContext());
        versionView.setText(getString(R.string.version_header, versionName));
        // Both requests return later through their callbacks; the header drawn now comes from the
        // cached current user.
        loadSettings();
        loadUserProfile();
        websiteUrl = "https://portal.example/";
    }

    @Override
    public void onPause() {
        super.onPause();
        if (eventBus != null) {
            // Pairs with the register call in onResume, so LogoutEvents reach this fragment only
            // while it is resumed.
            eventBus.unregister(this);
        }
    }

    /**
     * Unlike the method above, this does not null-check eventBus, so it depends on onCreate having
     * already set it.
     */
    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);
        // Redraws on every resume, so the header shows whatever the shared current user holds at
        // that moment.
        updateUserInfo();
    }

    private void updateUserInfo() {
        usernameView.setText(AppSettings.getCurrentUser().getFirstName() + " " + AppSettings.getCurrentUser().getLastName());
        thumbnailView.setThumbnailImageForUserSetting(AppSettings.getCurrentUser());
        String companyName = AppSettings.getCurrentUser().getCompany().getName();
        // A company name that is empty or the literal text "null" in any case with surrounding
        // spaces (for example " NULL ") hides both the text and the clickable row.
        if (TextUtils.isEmpty(companyName) || companyName.trim().toLowerCase().equals("null")) {
            companyView.setVisibility(View.GONE);
            companyLayout.setVisibility(View.GONE);
        } else {
            companyView.setVisibility(View.VISIBLE);
            companyLayout.setVisibility(View.VISIBLE);
            companyView.setText(AppSettings.getCurrentUser().getCompany().getName());
        }
        // The verify row is only ever hidden here, never shown again, so once hidden it stays
        // hidden until the view is rebuilt.
        if (!SessionManager.isSignedIn(getActivity())) {
            verifyLayout.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        thumbnailView = (ThumbnailImageView) rootView.findViewById(R.id.user_img_thumbnail);
        companyLayout = (RelativeLayout) rootView.findViewById(R.id.rlCompany);
        companyLayout.setOnClickListener(this);
        usernameView = (TextView) rootView.findViewById(R.id.more_tv_username);

        designationView = (TextView) rootView.findViewById(R.id.more_tv_designation);
        // Designation is read only at view creation, so a designation copied in by the profile
        // callback appears the next time the view is built.
        if (!TextUtils.isEmpty(AppSettings.getCurrentUser().getDesignation())) {
            designationView.setVisibility(View.VISIBLE);
            designationView.setText(AppSettings.getCurrentUser().getDesignation());
        } else {
            designationView.setVisibility(View.GONE);
        }
        companyView = (TextView) rootView.findViewById(R.id.more_tv_company);
        versionView = (TextView) rootView.findViewById(R.id.txtVersion);
        currentUserLayout = (RelativeLayout) rootView.findViewById(R.id.rlCurrentUser);
        currentUserLayout.setOnClickListener(this);
        eventsLayout = (RelativeLayout) rootView.findViewById(R.id.rlEvents);
        eventsLayout.setOnClickListener(this);
        reportsLayout = (RelativeLayout) rootView.findViewById(R.id.rlRapports);
        reportsLayout.setOnClickListener(this);
        teamsLayout = (RelativeLayout) rootView.findViewById(R.id.rlTeams);
        teamsLayout.setOnClickListener(this);
        privacyLayout = (RelativeLayout) rootView.findViewById(R.id.rlPrivacy);
        privacyLayout.setOnClickListener(this);
        helpLayout = (RelativeLayout) rootView.findViewById(R.id.rlHelp);
        helpLayout.setOnClickListener(this);
        verifyLayout = (RelativeLayout) rootView.findViewById(R.id.rlVerify);
        verifyLayout.setOnClickListener(this);
        changePasswordLayout = (RelativeLayout) rootView.findViewById(R.id.rlChangePassword);
        changePasswordLayout.setOnClickListener(this);
        logoutLayout = (RelativeLayout) rootView.findViewById(R.id.rlLogout);
        logoutLayout.setOnClickListener(this);
        // The trash and secure contacts rows are not kept in fields; onClick tells them apart by
        // id.
        rootView.findViewById(R.id.rl_trash).setOnClickListener(this);
        rootView.findViewById(R.id.rl_secure_contacts).setOnClickListener(this);
        notificationSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_notification);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.srlSettings);
        UtilityFunctions.setSwipeRefreshColors(refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        // The help row is wired but hidden, and nothing in this class makes it visible.
        helpLayout.setVisibility(View.GONE);
    }


    private void showProgress() {
        // The same dialog instance is reused; the message and outside-touch behaviour are reset on
        // each show.
        if (progressDialog != null) {
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        // Dismisses only a showing dialog, so the callbacks can call this even when no progress
        // was shown, as on settings load or profile error.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; an id not listed here does nothing.
        switch (v.getId()) {
            case R.id.rlCurrentUser: {
                Intent viewProfileIntent = new Intent(getActivity(), UserProfileActivity.class);
                // These extras tell UserProfileActivity to show the signed-in user's own profile,
                // found by alias.
                viewProfileIntent.putExtra("isFriendProfile", false);
                viewProfileIntent.putExtra("profile_option", UserProfileActivity.UserProfileOption.VIEW_PROFILE);
                viewProfileIntent.putExtra("user_alias", AppSettings.getCurrentUser().getAlias());
                startActivity(viewProfileIntent);
                break;
            }
            case R.id.rlCompany: {
                Intent companyViewIntent = new Intent(getActivity(), CompanyProfileActivity.class);
                companyViewIntent.putExtra("profile_option", CompanyProfileActivity.ProfileOption.VIEW_PROFILE);
                companyViewIntent.putExtra("company_alias", AppSettings.getCurrentUser().company.getAlias());
                startActivity(companyViewIntent);
                break;
            }
            case R.id.rlEvents: {
                Intent moreTabIntent = new Intent(getActivity(), MoreTabActivity.class);
                // Events, reports and teams all open MoreTabActivity and differ only by
                // "more_option": 1, 2 and 3.
                moreTabIntent.putExtra("more_option", 1);
                startActivity(moreTabIntent);
                break;
            }
            case R.id.rlRapports: {
                Intent moreTabIntent = new Intent(getActivity(), MoreTabActivity.class);
                moreTabIntent.putExtra("more_option", 2);
                startActivity(moreTabIntent);
                break;
            }
            case R.id.rlTeams: {

                Intent moreTabIntent = new Intent(getActivity(), MoreTabActivity.class);
                moreTabIntent.putExtra("more_option", 3);
                startActivity(moreTabIntent);
                break;
            }

            case R.id.rlPrivacy: {
                // Privacy and help open in an external viewer; EXTRA_APPLICATION_ID carries this
                // package name so the browser can reuse one window for this app.
                Uri uri = Uri.parse(getString(R.string.url_privacy));
                Context context = getActivity();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                context.startActivity(intent);
                break;

            }
            case R.id.rlHelp: {
                Uri uri = Uri.parse(getString(R.string.url_help));
                Context context = getActivity();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                context.startActivity(intent);
                break;
            }
            case R.id.rlVerify: {
                Intent changePasswordIntent = new Intent(getActivity(), VerifyEmailActivity.class);
                // Opens VerifyEmailActivity in its verify-PIN-by-email mode.
                changePasswordIntent.putExtra("profile_option", VerifyEmailActivity.VerifyEmailOption.VIEW_VERIFY_PIN_VIA_EMAIL);
                startActivity(changePasswordIntent);
                break;
            }
            case R.id.rlChangePassword: {
                Intent changePasswordIntent = new Intent(getActivity(), WBSettingsActivity.class);
                // WBSettingsActivity is opened with option 1.
                changePasswordIntent.putExtra("option", 1);
                startActivity(changePasswordIntent);
                break;
            }
            case R.id.rlLogout: {
                // Logout always passes through the confirmation dialog before performLogout runs.
                showLogoutDialog();

                break;

            }case R.id.rl_secure_contacts:{
               Intent i = new Intent(getActivity(), SecureContactsActivity.class);
                startActivity(i);
                break;
            }
            case R.id.rl_trash:{
                Intent i = new Intent(getActivity(), TrashActivity.class);
                startActivity(i);
                break;
            }
        }
    }


    private void performLogout() {
        // The guard means repeated confirmations send the LOGOUT message only once per instance.
        if (!loggingOut) {
            loggingOut = true;
            // Sends the simple class name as the sender and "LOGOUT" as the message; the host
            // activity decides what happens next.
            logoutListener.onFilterAction(MoreTabFragment.class.getSimpleName(), "LOGOUT");
        }
    }

    private void loadSettings() {
        // The fetched settings arrive in SettingsCallback, which also stops the refresh spinner.
        GameRequest request = new GameRequest(getActivity(), new SettingsCallback());
        request.fetch();
    }

    private void loadUserProfile() {
        RecordRequest request = new RecordRequest(getActivity(), new UserProfileCallback());
        // Requests the profile by the current user's alias; the result is matched back by user id
        // in UserProfileCallback.
        request.request(AppSettings.getCurrentUser().getAlias());
    }


    private void refreshNotificationSwitch() {
        // Detach the listener so that setting the state does not trigger a save
        notificationSwitch.setOnCheckedChangeListener(null);
        // Reads the current settings object, so call this only after settings has been assigned.
        notificationSwitch.setChecked(settings.isEnabled());
        notificationSwitch.setOnCheckedChangeListener(notificationListener);
    }

    private CompoundButton.OnCheckedChangeListener notificationListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The setting is changed before the server confirms it; NotificationCallback flips it
            // back if the save fails.
            settings.setEnabled(isChecked);
            saveNotificationSetting();
        }
    };

    private void saveNotificationSetting() {
        // The progress dialog stays up until NotificationCallback hides it on either outcome.
        showProgress();
        // Uses GameRequest's three-argument constructor with null as the third argument, and
        // submits the whole settings object.
        GameRequest request = new GameRequest(getActivity(), new NotificationCallback(), null);
        request.submit(settings);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host implements LogoutListener, so every
        // host activity must implement it.
        logoutListener = (LogoutListener) activity;
    }


    @Override
    public void onRefresh() {
        // Reloads the version, both requests and the header; the swipe spinner is stopped by
        // SettingsCallback when the settings request returns.
        loadData();
        updateUserInfo();
    }

    /**
     * Otto delivers LogoutEvent here only while registered; despite the method name, it only
     * triggers a refresh.
     */
    @com.squareup.otto.Subscribe
    public void retryPressed(LogoutEvent event) {
        onRefresh();
    }

    public interface LogoutListener {
        void onFilterAction(String sender, String message);
    }

    private void showLogoutDialog() {

        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        // Not cancelable, so back or outside taps do not close it; the user must pick a button.
        alertBuilder.setMessage(getString(R.string.settings_logout_message)).setCancelable(false).setPositiveButton(getString(R.string.settings_logout),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // performLogout runs before the dialog closes, and its guard absorbs
                        // repeated taps.
                        performLogout();
                        dialog.cancel();
                    }
                }).setNegativeButton(getString(R.string.settings_logout_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        android.support.v7.app.AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }



    /**
     * Both paths stop the progress dialog and the spinner, then resync the switch so it matches
     * the settings held.
     */
    private class SettingsCallback implements ResponseCallback {

        @Override
        public void onError(Object response) {
            // The cast assumes GameRequest passes an ApiError on failure.
            handleSettingsError((ApiError) response);
        }

        @Override
        public void onSuccess(Object response) {
            handleSettingsLoaded((NotificationSettings) response);
        }

        public void handleSettingsLoaded(NotificationSettings response) {
            hideProgress();
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            // Replaces the settings object; later toggles change this new instance.
            settings = response;
            refreshNotificationSwitch();
        }

        public void handleSettingsError(ApiError response) {
            hideProgress();
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            alertHelper.showErrorText(response.message);
            // On a failed load the switch shows the settings already held, which is the default
            // object from onCreate on the first load.
            refreshNotificationSwitch();
        }
    }

    /**
     * Handles the result of saving the notification toggle.
     */
    private class NotificationCallback implements ResponseCallback {

        @Override
        public void onError(Object response) {
            handleNotificationError((ApiError) response);
        }

        @Override
        public void onSuccess(Object response) {
            handleJsonResponse((JSONObject) response);
        }

        public void handleJsonResponse(JSONObject response) {
            // The success body is ignored, because the switch already shows the new state.
            hideProgress();
        }

        public void handleNotificationError(ApiError error) {
            hideProgress();
            alertHelper.showErrorText(error.message);
            // Revert the toggle since the change could not be saved
            settings.setEnabled(!settings.isEnabled());
            // The listener is detached while the switch is reset, so the undo does not start
            // another save.
            refreshNotificationSwitch();
        }
    }

    /**
     * Copies a freshly loaded profile into the shared current user, or reports the failure.
     */
    private class UserProfileCallback implements ResponseCallback {

        @Override
        public void onError(Object response) {
            handleUserProfileError((ApiError) response);
        }

        @Override
        public void onSuccess(Object response) {
            handleUserProfileLoaded((UserProfile) response);
        }

        public void handleUserProfileLoaded(UserProfile response) {
            try {
                // Fields are copied only when the returned user id matches the current user's id;
                // updateUserInfo redraws either way.
                if (response.getUserId().equals(AppSettings.getCurrentUser().getUserId())) {
                    AppSettings.getCurrentUser().setFirstName(response.getFirstName());
                    AppSettings.getCurrentUser().setLastName(response.getLastName());
                    AppSettings.getCurrentUser().setEmail(response.getEmail());
                    AppSettings.getCurrentUser().setDesignation(response.getDesignation());
                    AppSettings.getCurrentUser().setThumbnailUrl(response.getProfileImage());
                    AppSettings.getCurrentUser().setRapportCount(response.getRapportCount());
                    AppSettings.getCurrentUser().setBio(response.getBio());
                    AppSettings.getCurrentUser().setCity(response.getCity());
                }
                updateUserInfo();
            } catch (Exception e) {
                e.printStackTrace();
                alertHelper.showErrorMessage("Error", e.getMessage());
            }
        }

        public void handleUserProfileError(ApiError error) {
            hideProgress();
            // CODE_32003 leads to the blocking screen; every other error shows a dialog titled
            // with error_message_title.
            if (error.code == ApiError.CODE_32003) {
                // Access denied: show the blocking screen and close the activity
                ActivityLauncher.launchAccessDenied(
                        R.drawable.undergoing_maintenance_screen,
                        R.string.access_denied,
                        R.string.access_denied_message_user_profile,
                        true, getActivity());
                // Finishing the host activity removes this fragment behind the access-denied
                // screen.
                getActivity().finish();
            } else
                alertHelper.showErrorMessage(getActivity().getString(R.string.error_message_title), error.message);
        }
    }
}
