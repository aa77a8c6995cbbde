/*
 * Application singleton holding process-wide services. onCreate stores the static instance, then
 * builds the event bus, the selection maps, crash reporting, the analytics tracker, the image
 * library singleton, the database session, an activity lifecycle tracker and the exempt user set,
 * in that order. Other classes reach this state through getInstance, which returns null until
 * onCreate has run. Server time sync goes through refreshData, which holds syncLock while one
 * ServerTimeRequest is in flight and relies on SyncCallback to release it.
 */
package com.torderel.android;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.equiis.collaborator.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.squareup.otto.Bus;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.torderel.android.api.ResponseCallback;
import com.torderel.android.api.request.ServerTimeRequest;
import com.torderel.android.db.DaoMaster;
import com.torderel.android.db.DaoSession;
import com.torderel.android.model.ApiError;
import com.torderel.android.model.Logger;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.module.NetworkUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import io.fabric.sdk.android.Fabric;

public class WBApplication extends android.support.multidex.MultiDexApplication {
    public static final String logTag = WBApplication.class.getSimpleName();

    /**
     * Set in onCreate and never cleared; null before that.
     */
    private static WBApplication instance;
    public static GoogleAnalytics analytics;



    /**
     * Filled lazily by getTracker, one tracker per TrackerType; defaultTracker below is created
     * separately in onCreate.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
    public static Tracker defaultTracker;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private Bus bus2;
    /**
     * Held from the moment refreshData sends a server time request until SyncCallback gets a
     * result or an error.
     */
    private ReentrantLock syncLock = new ReentrantLock();
    private boolean syncing = false;
    private boolean serverTimeSynced = false;
    private long lastSyncTime = 0;
    private boolean sessionActive;
    private Map<String, PersonPage> selectedMemberMap;
    private Map<String, PersonPage> secondaryMemberMap;
    private Map<String, WBTeam> teamMap;
    private Activity currentActivity;

    private DaoSession dao;
    DaoMaster.UpgradeOpenHelper dbHelper;
    SQLiteDatabase database;
    DaoMaster daoFactory;
    private ExemptUserSet activeUsers;

    public static synchronized WBApplication getInstance() {
        return instance;
    }

    public static LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(getInstance().getApplicationContext());
    }

    public static ExemptUserSet getActiveUsers() {
        // Dereferences instance directly, so calling it before onCreate throws
        // NullPointerException.
        return instance.activeUsers;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public boolean isServerTimeSynced() {
        return serverTimeSynced;
    }

    public void setServerTimeSynced(boolean serverTimeSynced) {
        this.serverTimeSynced = serverTimeSynced;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that everything below, and anything it triggers, can already call
        // getInstance.
        instance = this;
        bus2 = new Bus();

        selectedMemberMap = new HashMap<String, PersonPage>();
        secondaryMemberMap = new HashMap<String, PersonPage>();
        teamMap = new HashMap<String, WBTeam>();

        Fabric.with(this, new Crashlytics());
        NetworkUtil.getNetworkType(this);

        analytics = GoogleAnalytics.getInstance((Context) this);
        // Hits are queued locally and sent every 1800 seconds, that is every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        defaultTracker =
                analytics.newTracker("UA-00000000-0");
        defaultTracker.enableExceptionReporting(true);
        defaultTracker.enableAdvertisingIdCollection(true);
        defaultTracker.enableAutoActivityTracking(true);

        // The downloader's disk cache cap is Integer.MAX_VALUE bytes; setSingletonInstance throws
        // IllegalStateException if a singleton already exists, and the unused instance is then
        // shut down.
        Picasso picasso = new Picasso.Builder(this).downloader(new OkHttpDownloader(this, Integer.MAX_VALUE)).build();
        try {
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException e) {
            // An earlier Application in this process already set it.
            picasso.shutdown();
        }
        Picasso.with(this).setIndicatorsEnabled(false);

        dbHelper = new DaoMaster.UpgradeOpenHelper(this, "torderel-db", null);
        // The database is opened for writing once here; DaoMaster and the session are built on it,
        // and getDao rebuilds the session from daoFactory if it is ever null.
        database=dbHelper.getWritableDatabase();
        daoFactory=new DaoMaster(database);
        dao = daoFactory.newSession();

        registerActivityLifecycleCallbacks(new ActivityTracker());

        // Until this line runs, getActiveUsers returns null.
        activeUsers = new ExemptUserSet();
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built once from the application context, so the queue never holds a reference to an
            // activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        // Called only for its side effect of creating requestQueue, which the ImageLoader below
        // reads directly from the field.
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader =
                    new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                        // The limit is 10,485,760 bytes because sizeOf measures bitmaps in bytes:
                        // a 1000 by 1000 bitmap at 4 bytes per pixel takes 4000 × 1000 =
                        // 4,000,000, so two fit and a third evicts the least recently used entry.
                        int maxSize = 10 * 1024 * 1024;
                        private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxSize) {
                            @Override
                            protected int sizeOf(String key, Bitmap value) {
                                return value.getRowBytes() * value.getHeight();
                            }
                        };

                        @Override
                        public Bitmap getBitmap(String url) {
                            return cache.get(url);
                        }

                        @Override
                        public void putBitmap(String url, Bitmap bitmap) {
                            // An existing entry for the URL is kept, so the first bitmap stored
                            // for it wins.
                            if (cache.get(url) == null)
                                cache.put(url, bitmap);
                        }
                    });
        }
        return this.imageLoader;
    }

    synchronized public Tracker getTracker(TrackerType trackerId) {
        // Each tracker type is created once and then reused; the method is synchronized so two
        // threads can't both create one.
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance((Context) this);
            analytics.enableAutoActivityReports(this);
            Tracker t;
            // APP_TRACKER is built from a property id string, GLOBAL_TRACKER from the
            // global_tracker XML resource, and the remaining constant, ECOMMERCE_TRACKER, from
            // ecommerce_tracker.
            if (trackerId.equals(TrackerType.APP_TRACKER)) {

                t = analytics.newTracker("UA-00000000-0");
            } else if (trackerId.equals(TrackerType.GLOBAL_TRACKER)) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);

            }
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }



    public Bus getBus() {
        return bus2;
    }

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER, ECOMMERCE_TRACKER
    }


    public Map<String, PersonPage> getSelectedMemberMap() {
        return selectedMemberMap;
    }

    public void setSelectedMemberMap(Map<String, PersonPage> selectedMemberMap) {
        // Replaces the whole map; getSelectedMember then reads the "selectedMembers" key of
        // whatever map was passed in.
        this.selectedMemberMap = selectedMemberMap;
    }

    public PersonPage getSelectedMember() {
        return this.selectedMemberMap.get("selectedMembers");
    }

    public void setSelectedMember(PersonPage selectedMember) {
        // Clearing before the put keeps at most one entry, under "selectedMembers".
        this.selectedMemberMap.clear();
        this.selectedMemberMap.put("selectedMembers", selectedMember);
    }

    public Map<String, PersonPage> getSecondaryMemberMap() {
        return secondaryMemberMap;
    }

    public void setSecondaryMemberMap(Map<String, PersonPage> secondaryMemberMap) {
        this.secondaryMemberMap = secondaryMemberMap;
    }

    public PersonPage getSecondarySelectedMember() {
        return this.secondaryMemberMap.get("selectedMembers");
    }

    public void setSecondarySelectedMember(PersonPage selectedMember) {
        this.secondaryMemberMap.clear();
        this.secondaryMemberMap.put("selectedMembers", selectedMember);
    }

    public Map<String, WBTeam> getTeamMap() {
        return teamMap;
    }

    public void setTeamMap(Map<String, WBTeam> teamMap) {
        this.teamMap = teamMap;
    }

    public WBTeam getSelectedTeam() {
        return this.teamMap.get("selectedTeam");
    }

    public void setSelectedTeam(WBTeam selectedTeam) {
        // Same one-entry rule as the member maps, under the key "selectedTeam".
        this.teamMap.clear();
        this.teamMap.put("selectedTeam", selectedTeam);
    }

    // Requests the server time once; the callback releases the lock after a request.
    public void refreshData() {
        try {
            // The isLocked check returns at once while a request is in flight, so a second call
            // makes no new request; tryLock then waits up to 5 seconds and, if it fails, nothing
            // happens.
            if (!syncLock.isLocked()) {
                if (syncLock.tryLock(5, TimeUnit.SECONDS)) {
                    if (ServerTime.serverTimeMillis == 0) {
                        new ServerTimeRequest(getApplicationContext(), new SyncCallback()).fetchServerTime();
                    } else {
                        // Server time is already known, so the lock is released right away instead
                        // of waiting for a callback.
                        syncLock.unlock();
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    public class SyncCallback implements ResponseCallback {
        @Override
        public void onError(Object errorObj) {
            // Expects an ApiError and forwards it to the typed overload below.
            ApiError error = (ApiError) errorObj;
            onError(error);
        }

        @Override
        public void onSuccess(Object obj) {
            String responseJson = (String) obj;
            onServerTime(responseJson);
        }

        public void onServerTime(String responseJson) {

            // Server time is stored before unlocking, so a refreshData that gets the lock next
            // sees a nonzero value and sends no new request; if parsing left it at zero, the next
            // call requests again.
            ServerTime.setServerTime(responseJson);
            syncLock.unlock();
        }

        public void onError(ApiError error) {
            Log.e(logTag, error.message);
            // Unlocking on error too lets a later refreshData try again.
            syncLock.unlock();
        }
    }

    public DaoSession getDao(){
        if(dao==null){
            dao=daoFactory.newSession();
        }
        return dao;
    }

    public Activity getCurrentActivity(){
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity){
        this.currentActivity=currentActivity;
    }

    private class ActivityTracker implements android.app.Application.ActivityLifecycleCallbacks{
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState){

        }

        @Override
        public void onActivityStarted(Activity activity){

        }

        @Override
        public void onActivityResumed(Activity activity){
            // Only resume updates currentActivity and no callback clears it, so it holds the last
            // resumed activity.
            setCurrentActivity(activity);
            Logger.logInfo(logTag,"resume : "+getCurrentActivity().getClass().getName());
        }

        @Override
        public void onActivityPaused(Activity activity){

        }

        @Override
        public void onActivityStopped(Activity activity){
            Logger.logInfo(logTag,"stop : "+activity.getClass().getName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState){

        }

        @Override
        public void onActivityDestroyed(Activity activity){

        }
    }

    /**
     * An inner class with a private constructor, so instances come only from WBApplication;
     * onCreate creates one.
     */
    public class ExemptUserSet{
        private Set<String> userIds = new HashSet<String>();

        private ExemptUserSet() {
        }

        /**
         * HashSet ignores a duplicate id, and removing an absent id does nothing.
         */
        public void addUserId(String userId){
            userIds.add(userId);
        }

        public void removeUserId(String userId){
            userIds.remove(userId);
        }

        public boolean isExempt(String userId){
            // The current user always counts as exempt, besides any id added through addUserId.
            return AppSettings.getCurrentUser().getUserId().equals(userId) || userIds.contains(userId);
        }
    }
}
