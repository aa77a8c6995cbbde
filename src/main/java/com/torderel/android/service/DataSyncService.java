/*
 * Runs one offline sync pass. It fetches contacts changed since the stored last_sync_date and
 * saves each one as a User2 row on a worker thread. It then starts the rapport and team requests
 * from the main thread, and each of those saves its own rows on a further thread. Every phase
 * reports through updateState, and the shared state field decides when the pass is complete. At
 * that point finish notifies the bound listener and stops the service. Clients bind through
 * LocalBinder to call setListener and getState.
 */
package com.torderel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.api.ApiRequest;
import com.torderel.android.api.ApiRequests;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.SearchRequest;
import com.torderel.android.db.User2;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Contact;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.Team;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncService extends Service {
  /**
   * syncRapportList reads its page through this request's getResult, not from the callback
   * argument.
   */
  SearchRequest contactFetcher;

  /**
   * Phases in the order they are reached; SYNC_COMPLETED is also the idle value before any start.
   */
  public static enum SyncState {
    STARTED,
    CONTACT_STORE,
    RAPPORT_RELEVANCY_SET,
    TEAM_RELEVANCY_SET,
    SYNC_COMPLETED;
  }

  private static final String TAG = DataSyncService.class.getSimpleName();

  private final IBinder binder = new LocalBinder();
  private SyncListener listener;

  /**
   * Starts as SYNC_COMPLETED, so getState reports idle until onStartCommand sets STARTED.
   */
  private SyncState state = SyncState.SYNC_COMPLETED;

  public SyncState getState() {
    return state;
  }

  /**
   * A repeat of the current state is ignored, and so is any call while SYNC_COMPLETED, because
   * that case has no branch. Trace: CONTACT_STORE, then the rapport report sets
   * RAPPORT_RELEVANCY_SET, then the team report differs, takes the shared case and finishes.
   */
  private void updateState(SyncState newState) {
    if (newState != state) {
      switch (state) {
        case STARTED:
          state = newState;
          break;

        case CONTACT_STORE:
          state = newState;
          break;

        // the second of the rapport and team syncs to finish completes the sync
        case RAPPORT_RELEVANCY_SET:
        case TEAM_RELEVANCY_SET:
          state = SyncState.SYNC_COMPLETED;
          finish();
          break;
      }

    }
  }

  /**
   * nextSync is the computed next run time; contacts holds the parsed list for the worker thread.
   */
  private GregorianCalendar nextSync;
  private List<Contact> contacts;
  private Handler handler;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "Downloading user team data for offline use");
    // The main-looper handler lets the worker thread in syncContacts start the follow-up requests
    // on the main thread.
    handler = new Handler(getMainLooper());
    state = SyncState.STARTED;
    // The request carries the stored last_sync_date, and syncContacts overwrites that preference
    // with the value from the response.
    JSONObject params =
        ApiRequests.getReaderAutocomplete("", 1, true, UtilityFunctions.getStringPref(this, "last_sync_date"));
    new ApiRequest<>(this, params, "witty", new ContactSyncCallback());
    // The next run time is now plus 24 hours, stored in milliseconds as NextInterval. For example,
    // a start at time t stores t + 86,400,000.
    nextSync = (GregorianCalendar) GregorianCalendar.getInstance();
    nextSync.setTime(new Date());
    nextSync.add(GregorianCalendar.HOUR, 24);
    UtilityFunctions.setLongPref(this, "NextInterval", nextSync.getTimeInMillis());

    // START_NOT_STICKY: if the system kills the service, it is not recreated until it is started
    // again.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public class LocalBinder extends Binder {
    public DataSyncService getService() {
      return DataSyncService.this;
    }
  }

  /**
   * Running positions for saved rapport and team rows. onStartCommand does not reset them, so they
   * keep counting across starts of the same instance.
   */
  private int rapportIndex = 0;
  private int teamIndex = 0;

  private class ContactSyncCallback implements ResponseCallback {

    @Override
    public void onError(Object o) {
      onResult((ApiError) o);
    }

    @Override
    public void onSuccess(Object o) {
      syncContacts((JSONObject) o);
    }

    public void syncContacts(JSONObject jsonObject) {
      contacts = new ArrayList<>();
      if (jsonObject.has("last_sync_date")) {
        UtilityFunctions.setStringPref(DataSyncService.this, "last_sync_date",
            jsonObject.optString("last_sync_date"));
      }

      contacts = Contact.parseUsersWithStatus(jsonObject, contacts);

      new Thread(new Runnable() {
        @Override
        public void run() {
          // Loops over a copied snapshot, so a reassignment of contacts during the loop does not
          // affect it.
          for (Contact contact : new CopyOnWriteArrayList<>(contacts)) {
            User2 newContact = new User2();
            // A contact with a user id is saved as a person keyed by that id; any other is saved
            // as a team keyed by its handle.
            if (contact.getUserId() != null) {
              newContact.setIsTeam(0);
              newContact.setUid(contact.getUserId());
            } else {
              newContact.setIsTeam(1);
              newContact.setUid(contact.getHandle());
            }

            // A full name is only built for people with a non-empty last name; all other rows get
            // an empty last name and no full name.
            if ((contact.getLastName() != null) && (!contact.getLastName().equals("")) &&
                    newContact.getIsTeam() != 1) {
              newContact.setLastName(contact.getLastName());
              newContact.setFullName(contact.getFirstName() + " " + contact.getLastName());
            } else {
              newContact.setLastName("");
            }

            newContact.setFirstName(contact.getFirstName());
            newContact.setOwnerId(AppSettings.getCurrentUser().getUserId());
            newContact.setDepartment(contact.getThumbnailUrl());
            newContact.setAlias(contact.getAlias());
            newContact.setEmail(contact.getEmail());

            // Unflagged contacts without a first name get position and status -1; every other
            // contact gets 0.
            if (!contact.isFlagged() && (contact.getFirstName() == null || contact.getFirstName().equals(""))) {
              newContact.setPosition(-1);
              newContact.setStatus(-1);
            } else {
              newContact.setPosition(0);
              newContact.setStatus(0);
            }

            WBApplication.getInstance().getDao().getUserDao().saveUser(newContact);
          }

          // Reported from the worker thread after every contact is saved, before either follow-up
          // request exists.
          updateState(SyncState.CONTACT_STORE);

          handler.post(new Runnable() {
            @Override
            public void run() {
              // Posting to the handler makes both requests start from the main thread.
              startRapportSync();
              startTeamSync();
            }
          });
        }
      }).start();
    }

    /**
     * A failed contact request ends the pass directly, so the rapport and team phases never run.
     */
    public void onResult(ApiError mStatus) {
      state = SyncState.SYNC_COMPLETED;
      finish();
    }
  }

  private void startRapportSync() {
    contactFetcher = new SearchRequest(this, new RapportSyncCallback());
    contactFetcher.search(Integer.MAX_VALUE, true, "", "0");
  }

  private void startTeamSync() {
    JSONObject jsonObject = ApiRequests.getTeamList(Integer.MAX_VALUE, "a-z", "all", null, "", 1);
    new ApiRequest<>(this, jsonObject, "witty", new TeamSyncCallback());
  }

  private class RapportSyncCallback implements ResponseCallback {
    private boolean done = false;

    @Override
    public void onError(Object o) {
      onResult((ApiError) o);
    }

    @Override
    public void onSuccess(Object o) {
      syncRapportList((PersonPage) o);
    }

    public void syncRapportList(PersonPage pageData) {
      // The page comes from contactFetcher's getResult, so the pageData argument goes unread.
      PersonPage page = contactFetcher.getResult();
      new Thread(new Runnable() {
        @Override
        public void run() {

          ArrayList<Rapport> rapports = page.getItems2();
          for (int i = 0; i < rapports.size(); i++) {
            Rapport rapport = rapports.get(i);
            User2 contact = new User2();
            // Passes the current rapportIndex and then increments it, so rows get positions 0, 1,
            // 2 and onward.
            contact.fillFrom(rapport, rapportIndex++);
            WBApplication.getInstance().getDao().getUserDao().saveUser(contact);
          }
          updateState(SyncState.RAPPORT_RELEVANCY_SET);
        }
      }).start();

    }

    /**
     * An error still advances the state, so the other sync can still complete the pass.
     */
    public void onResult(ApiError mStatus) {
      updateState(SyncState.RAPPORT_RELEVANCY_SET);
    }
  }

  private class TeamSyncCallback implements ResponseCallback {

    @Override
    public void onError(Object o) {
      onResult((ApiError) o);
    }

    @Override
    public void onSuccess(Object o) {
      syncTeams((JSONObject) o);
    }

    public void syncTeams(final JSONObject data) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          Team newTeam;
          try {
            // team_list is read as an object keyed "0", "1", … up to its key count. A missing or
            // non-object key throws JSONException, and the catch below then sets
            // TEAM_RELEVANCY_SET.
            if (data.has("team_list")) {
              JSONObject teamsData = data.getJSONObject("team_list");
              int total = teamsData.length();
              if (total > 0) {
                for (int i = 0; i < total; i++) {
                  JSONObject teamObject = teamsData.getJSONObject(Integer.toString(i));
                  if (teamObject != null) {
                    newTeam = Team.fromJson(teamObject);
                    User2 team = new User2();
                    team.setIsTeam(1);
                    team.setUid(newTeam.getUid());
                    team.setFirstName(newTeam.getName());
                    team.setLastName("");
                    team.setOwnerId(AppSettings.getCurrentUser().getUserId());
                    team.setDepartment(newTeam.getThumbnailUrl());
                    team.setEmail(newTeam.getEmail());
                    // teamIndex is incremented before it is used, so the first team saved gets
                    // position 1.
                    teamIndex++;
                    team.setStatus(1);
                    team.setPosition(teamIndex);
                    WBApplication.getInstance().getDao().getUserDao().saveUser(team);
                  }
                }
              }
            }

            // Reached whether or not team_list exists, so the team phase always reports once
            // parsing ends.
            updateState(SyncState.TEAM_RELEVANCY_SET);

          } catch (JSONException e) {
            e.printStackTrace();
            updateState(SyncState.TEAM_RELEVANCY_SET);
          }
        }
      }).start();
    }

    /**
     * A failed team request still counts as a finished team phase.
     */
    public void onResult(ApiError mStatus) {
      updateState(SyncState.TEAM_RELEVANCY_SET);
    }
  }

  public void setListener(SyncListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Clearing the listener on unbind means finish does not call back a client that has gone.
    listener = null;
    return super.onUnbind(intent);
  }

  /**
   * Notifies the listener, if one is bound, and then stops the service.
   */
  private void finish() {
    if (listener != null) {
      listener.onSyncFinished();
    }
    stopSelf();
  }

  public interface SyncListener {
    public void onSyncFinished();
  }
}
