package com.torderel.android;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.b.i;
import android.util.Log;
import android.util.LruCache;

import com.a.a.a.h;
import com.a.a.a.m;
import com.a.a.o;
import com.equiis.collaborator.R;
import com.google.android.gms.analytics.g;
import com.squareup.b.s;
import com.squareup.b.t;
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

public class WBApplication extends android.support.b.b_2 {
    public static final String logTag = WBApplication.class.getSimpleName();

    private static WBApplication instance;
    public static com.google.android.gms.analytics.c_2 analytics;



    HashMap<TrackerType, g> trackers = new HashMap<TrackerType, g>();
    public static g defaultTracker;

    private o requestQueue;
    private h imageLoader;
    private com.squareup.a.b_2 bus2;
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

    public static i getBroadcastManager() {
        return i.a(getInstance().getApplicationContext());
    }

    public static ExemptUserSet getActiveUsers() {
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
        instance = this;
        bus2 = new com.squareup.a.b_2();

        selectedMemberMap = new HashMap<String, PersonPage>();
        secondaryMemberMap = new HashMap<String, PersonPage>();
        teamMap = new HashMap<String, WBTeam>();

        io.a.a.a.c_2.a(this, new com.c.a.a_2());
        NetworkUtil.getNetworkType(this);

        analytics = com.google.android.gms.analytics.c_2.a((Context) this);
        analytics.b(1800);

        defaultTracker =
                analytics.a("UA-00000000-0");
        defaultTracker.a(true);
        defaultTracker.c(true);
        defaultTracker.b(true);

        new t.a_2(this).a(new s(this, Integer.MAX_VALUE));
        t.a(this).a(false);

        dbHelper = new DaoMaster.UpgradeOpenHelper(this, "torderel-db", null);
        database=dbHelper.getWritableDatabase();
        daoFactory=new DaoMaster(database);
        dao = daoFactory.newSession();

        registerActivityLifecycleCallbacks(new ActivityTracker());

        activeUsers = new ExemptUserSet();
    }

    private o getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = m.a(getApplicationContext());
        }

        return requestQueue;
    }

    public h getImageLoader() {
        getRequestQueue();
        if (imageLoader == null) {
            imageLoader =
                    new h(requestQueue, new h.b_2() {
                        int maxSize = 10 * 1024 * 1024;
                        private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxSize);

                        @Override
                        public Bitmap a(String url) {
                            return cache.get(url);
                        }

                        @Override
                        public void a(String url, Bitmap bitmap) {
                            if (cache.get(url) == null)
                                cache.put(url, bitmap);
                        }
                    });
        }
        return this.imageLoader;
    }

    synchronized public g getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {

            com.google.android.gms.analytics.c_2 analytics = com.google.android.gms.analytics.c_2.a((Context) this);
            analytics.a(this);
            g t;
            if (trackerId.equals(TrackerType.APP_TRACKER)) {

                t = analytics.a("UA-00000000-0");
            } else if (trackerId.equals(TrackerType.GLOBAL_TRACKER)) {
                t = analytics.a(R.xml.global_tracker);
            } else {
                t = analytics.a(R.xml.ecommerce_tracker);

            }
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }



    public com.squareup.a.b_2 getBus() {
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
        this.selectedMemberMap = selectedMemberMap;
    }

    public PersonPage getSelectedMember() {
        return this.selectedMemberMap.get("selectedMembers");
    }

    public void setSelectedMember(PersonPage selectedMember) {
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
        this.teamMap.clear();
        this.teamMap.put("selectedTeam", selectedTeam);
    }

    // Requests the server time once; the callback releases the lock.
    public void refreshData() {
        try {
            if (!syncLock.isLocked()) {
                if (syncLock.tryLock(5, TimeUnit.SECONDS)) {
                    if (ServerTime.serverTimeMillis == 0) {
                        new ServerTimeRequest(getApplicationContext(), new SyncCallback()).fetchServerTime();
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    public class SyncCallback implements ResponseCallback {
        @Override
        public void onFailure(Object errorObj) {
            ApiError error = (ApiError) errorObj;
            onError(error);
        }

        @Override
        public void onResponse(Object obj) {
            String responseJson = (String) obj;
            onServerTime(responseJson);
        }

        public void onServerTime(String responseJson) {

            ServerTime.setServerTime(responseJson);
            syncLock.unlock();
        }

        public void onError(ApiError error) {
            Log.e(logTag, error.message);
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

    public class ExemptUserSet{
        private Set<String> userIds = new HashSet<String>();

        private ExemptUserSet() {
        }

        public void addUserId(String userId){
            userIds.add(userId);
        }

        public void removeUserId(String userId){
            userIds.remove(userId);
        }

        public boolean isExempt(String userId){
            return AppSettings.getCurrentUser().getVersion().equals(userId) || userIds.contains(userId);
        }
    }
}
