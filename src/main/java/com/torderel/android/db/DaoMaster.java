/*
 * Wires greenDAO to the app's SQLite database for two DAOs, attachment details and users, and
 * creates or rebuilds their tables. OpenHelper creates every table on a fresh database.
 * UpgradeOpenHelper handles a version change by rebuilding only the user table and clearing the
 * stored last sync date, leaving attachment rows in place. DaoMaster instances register both DAO
 * classes, and sessions built from them share that config map.
 */
package com.torderel.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torderel.android.WBApplication;
import com.torderel.android.util.UtilityFunctions;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Given to both SQLiteOpenHelper and AbstractDaoMaster; raising it makes existing databases
     * run onUpgrade.
     */
    public static final int SCHEMA_VERSION = 4;

    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        AttachmentDetailDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
    }

    public static void createUserTable(SQLiteDatabase db, boolean ifNotExists) {
        UserDao.createTable(db, ifNotExists);
    }

    public static void dropUserTable(SQLiteDatabase db, boolean ifExists) {
        UserDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Uses false because a freshly created database has no tables yet.
            createAllTables(db, false);
        }
    }

    public static class UpgradeOpenHelper extends OpenHelper {
        public UpgradeOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            recreateAllTables(db, oldVersion, newVersion);
        }
    }

    // Only the user table is rebuilt; the stored sync date is cleared as well
    private static void recreateAllTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropUserTable(db, true);
        // Uses false because the table was dropped just before.
        createUserTable(db, false);
        UtilityFunctions.setStringPref(WBApplication.getInstance(), "last_sync_date", "");
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // DaoSession looks up each DAO class in daoConfigMap, so every DAO a session builds must
        // be registered here.
        registerDaoClass(AttachmentDetailDao.class);
        registerDaoClass(UserDao.class);
    }

    public DaoSession newSession() {
        // The default scope is Session, so entities loaded through one session are cached by that
        // session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
