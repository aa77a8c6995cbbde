/*
 * Maps User2 objects onto the USER SQLite table through greenDAO, where a row is identified by the
 * pair (FOR_USER_ID, UID), so one contact or team can be stored once per owning user. The DAO has
 * no single key: readKey and both getKey methods return null, and rows are written through
 * insertUser or saveUser and removed by deleteByUid rather than addressed by key. Every finder and
 * countUsers filter on the current user's id from AppSettings and pick teams only, everything, or
 * non-teams only. Each builds its query under the DAO's lock, stores it in userQuery, and lists on
 * a per-thread copy.
 */
package com.torderel.android.db;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torderel.android.AppSettings;

import java.util.List;

public class UserDao extends AbstractDao<User2, Void> {

    public static final String TABLENAME = "USER";


    /**
     * Ordinals match column positions in createTable, bindValues and readEntity. Some entity
     * values land in columns with other names: ownerId in FOR_USER_ID, department in
     * THUMBNAIL_URL, status in IS_RAPPORT, position in RELEVANCY.
     */
    public static class Properties {
        public final static Property forUserId = new Property(0, String.class, "ForUserId", false, "FOR_USER_ID");
        public final static Property uid = new Property(1, String.class, "Uid", false, "UID");
        /**
         * The finders compare IS_TEAM with 1 for teams and 0 for the rest, so a row with NULL
         * IS_TEAM appears only when both kinds are included.
         */
        public final static Property isTeam = new Property(2, Integer.class, "isTeam", false, "IS_TEAM");
        public final static Property thumbnailUrl = new Property(3, String.class, "thumbnailUrl",
                false, "THUMBNAIL_URL");
        public final static Property userAlias = new Property(4, String.class, "userAlias",
                false, "USER_ALIAS");
        public final static Property userEmail = new Property(5, String.class, "userEmail",
                false, "USER_EMAIL");
        public final static Property firstName = new Property(6, String.class, "firstName", false, "FIRST_NAME");
        public final static Property lastName = new Property(7, String.class, "lastName", false, "LAST_NAME");
        public final static Property displayName = new Property(8, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property isRapport = new Property(9, Integer.class, "isRapport", false, "IS_RAPPORT");
        public final static Property relevancy = new Property(10, Integer.class, "relevancy", false, "RELEVANCY");
    }

    /**
     * Hold the last query built by any finder or deleteByUid, overwritten on every call; each
     * method works on its own local copy.
     */
    public Query<User2> userQuery;
    public DeleteQuery<User2> deleteQuery;

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @SuppressWarnings("rawtypes")
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The composite key means inserting an existing (FOR_USER_ID, UID) pair a second time
        // fails through insertUser; saveUser replaces the row instead.
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" + //
                "\"FOR_USER_ID\" TEXT NOT NULL ," + // 0: forUserId
                "\"UID\" TEXT NOT NULL ," + // 1: uid
                "\"IS_TEAM\" INTEGER," + // 2: isTeam
                "\"THUMBNAIL_URL\" TEXT," + // 3: thumbnailUrl
                "\"USER_ALIAS\" TEXT," + // 4: userAlias
                "\"USER_EMAIL\" TEXT," + // 5: userEmail
                "\"FIRST_NAME\" TEXT," + // 6: firstName
                "\"LAST_NAME\" TEXT," + // 7: lastName
                "\"DISPLAY_NAME\" TEXT," + // 8: displayName
                "\"IS_RAPPORT\" INTEGER DEFAULT 0," + // 9: isRapport
                "\"RELEVANCY\" INTEGER DEFAULT 0," + // 10: relevancy
                " PRIMARY KEY (FOR_USER_ID, UID));");
        // Indexes IS_TEAM, which the finders filter and sort on.
        db.execSQL("CREATE INDEX " + constraint + "IDX_USER_IS_TEAM ON USER" + " (\"IS_TEAM\");");
    }

    @SuppressWarnings("rawtypes")
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    public long insert(User2 entity) {
        // Plain inserts are routed through insertUser, so the status check applies to them as
        // well.
        return insertUser(entity);
    }

    @Override
    protected Void updateKeyAfterInsert(User2 entity, long rowId) {
        // No single-column key exists, so nothing is written back to the entity after insert.
        return getKey(entity, rowId);
    }

    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (User2) entity);
    }

    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    protected void bindValues(SQLiteStatement stmt, User2 entity) {
        // Cleared first so that every null field skipped below is bound as NULL rather than
        // keeping a stale value.
        stmt.clearBindings();
        // Owner id and uid are bound without a null check, matching their NOT NULL columns;
        // SQLiteStatement.bindString throws IllegalArgumentException on a null value.
        stmt.bindString(1, entity.getOwnerId());
        stmt.bindString(2, entity.getUid());

        Integer isTeam = entity.getIsTeam();
        if (isTeam != null) {
            stmt.bindLong(3, isTeam);
        }

        // department is stored in THUMBNAIL_URL, parameter 4.
        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(4, department);
        }

        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(5, alias);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(6, email);
        }

        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(7, firstName);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(8, lastName);
        }

        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(9, displayName);
        }

        // status goes to IS_RAPPORT and position to RELEVANCY; the name and list finders sort on
        // both.
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(10, status);
        }

        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(11, position);
        }

    }

    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    public User2 readEntity(Cursor cursor, int offset) {
        // Columns 0 and 1 are NOT NULL, so they are read without null checks; the other nine map
        // NULL to null.
        User2 entity = new User2( //
                cursor.getString(offset + 0), // ownerId
                cursor.getString(offset + 1), // uid
                cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // isTeam
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // department
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // alias
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // email
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // firstName
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // lastName
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // displayName
                cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // status
                cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // position
        );
        return entity;
    }     

    protected Void getKey(User2 entity, long rowId) {
        return null;
    }

    @Override
    protected Void getKey(User2 entity) {
        return null;
    }

    @Override
    protected void readEntity(Cursor cursor, User2 entity, int offset) {
        entity.setOwnerId(cursor.getString(offset + 0));
        entity.setUid(cursor.getString(offset + 1));
        entity.setIsTeam(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setDepartment(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAlias(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEmail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFirstName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLastName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setFullName(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStatus(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setPosition(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    public long insertUser(User2 user) {
        // status, stored as IS_RAPPORT, must be set; a null status throws IllegalStateException
        // before anything is written.
        if (user.getStatus() == null)
            throw new IllegalStateException("You must specify is_rapport filed!!");

        // super.insert is needed because insert is overridden to call this method, and calling it
        // would recurse.
        return super.insert(user);
    }

    /**
     * Stores the user, replacing the row of the same (FOR_USER_ID, UID), so a contact saved again
     * is updated rather than refused.
     */
    public long saveUser(User2 user) {
        return insertOrReplace(user);
    }

    public List<User2> findUsersByName(String search, boolean includeTeams) {
        // Passes onlyTeams as false, so includeTeams alone picks between all rows and non-team
        // rows.
        return findUsersByNameFiltered(search, includeTeams, false);
    }

    public List<User2> findUsersByNameFiltered(String search, boolean includeTeams, boolean onlyTeams) {
        Query<User2> built;
        synchronized (this) {
            QueryBuilder<User2> queryBuilder = queryBuilder();
            // LOG_SQL is a static flag, so setting it turns on SQL logging for every QueryBuilder
            // in the process, not only this one.
            QueryBuilder.LOG_SQL = true;
            
            // onlyTeams takes precedence: onlyTeams true with includeTeams false still returns
            // teams only.
            if (onlyTeams) {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
                queryBuilder.where(Properties.isTeam.eq(Integer.valueOf(1)));
                // The OR pair is ANDed with the filters above. Display name matches anywhere but
                // email only as a prefix, so search "ann" matches display name "Joanna" but not an
                // email that merely contains "ann". Search text enters the LIKE pattern as is, so
                // % or _ in it act as wildcards.
                queryBuilder.whereOr(Properties.displayName.like("%" + search + "%"), Properties.userEmail.like(search + "%"));
            } else if (includeTeams) {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
                queryBuilder.whereOr(Properties.displayName.like("%" + search + "%"), Properties.userEmail.like(search + "%"));
            } else {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
                queryBuilder.where(Properties.isTeam.eq(Integer.valueOf(0)));
                queryBuilder.whereOr(Properties.displayName.like("%" + search + "%"), Properties.userEmail.like(search + "%"));
            }
            // Non-teams (0) sort before teams (1), then higher IS_RAPPORT first, then lower
            // RELEVANCY, then first name ascending.
            queryBuilder.orderAsc(Properties.isTeam);
            queryBuilder.orderDesc(Properties.isRapport);
            queryBuilder.orderAsc(Properties.relevancy);
            queryBuilder.orderAsc(Properties.firstName);
            built = userQuery = queryBuilder.build();
        }

        return built.forCurrentThread().list();
    }

    /**
     * Pages through the same three row sets with no name filter, ordered only by IS_TEAM then
     * first name. For example, offset 20 with numItems 10 returns rows 21 to 30 of that order.
     */
    public List<User2> findUsersPage(boolean includeTeams, boolean onlyTeams, int offset, int numItems) {
        Query<User2> built;
        synchronized (this) {
            QueryBuilder<User2> queryBuilder = queryBuilder();
            QueryBuilder.LOG_SQL = true;
            
            if (onlyTeams) {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
                queryBuilder.where(Properties.isTeam.eq(Integer.valueOf(1)));
            } else if (includeTeams) {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
            } else {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
                queryBuilder.where(Properties.isTeam.eq(Integer.valueOf(0)));
            }
            queryBuilder.orderAsc(Properties.isTeam);
            queryBuilder.orderAsc(Properties.firstName);
            queryBuilder.offset(offset).limit(numItems);
            built = userQuery = queryBuilder.build();
        }

        return built.forCurrentThread().list();
    }

    /**
     * skipNameFilter false drops rows whose DISPLAY_NAME is empty in the include-teams and
     * non-team cases, never in teams-only. Because SQL NULL <> '' is not true, rows with a NULL
     * display name are dropped as well. No first-name ordering is applied here.
     */
    public List<User2> findUserList(boolean includeTeams, boolean onlyTeams, boolean skipNameFilter) {
        Query<User2> built;
        synchronized (this) {
            QueryBuilder<User2> queryBuilder = queryBuilder();
            QueryBuilder.LOG_SQL = true;
            
            if (onlyTeams) {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
                queryBuilder.where(Properties.isTeam.eq(Integer.valueOf(1)));
            } else if (includeTeams) {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
                if (!skipNameFilter)
                    queryBuilder.where(Properties.displayName.notEq(""));
            } else {
                if (!skipNameFilter)
                    queryBuilder.where(Properties.displayName.notEq(""));
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
                queryBuilder.where(Properties.isTeam.eq(Integer.valueOf(0)));
            }
            queryBuilder.orderAsc(Properties.isTeam);
            queryBuilder.orderDesc(Properties.isRapport);
            queryBuilder.orderAsc(Properties.relevancy);
            built = userQuery = queryBuilder.build();
        }

        return built.forCurrentThread().list();
    }

    /**
     * Applies the same three filters as findUsersPage with no ordering or paging, so it equals the
     * number of rows that paging through findUsersPage can return.
     */
    public long countUsers(boolean includeTeams, boolean onlyTeams) {
        synchronized (this) {
            QueryBuilder<User2> queryBuilder = queryBuilder();
            QueryBuilder.LOG_SQL = true;

            if (onlyTeams) {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
                queryBuilder.where(Properties.isTeam.eq(Integer.valueOf(1)));
            } else if (includeTeams) {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
            } else {
                queryBuilder.where(Properties.forUserId.eq((Object) AppSettings.getCurrentUser().getUserId()));
                queryBuilder.where(Properties.isTeam.eq(Integer.valueOf(0)));
            }
            return queryBuilder.count();
        }
    }

    /**
     * FOR_USER_ID is not filtered, so the uid is removed under every owner. The delete leaves any
     * loaded User2 objects attached to greenDAO's session cache.
     */
    public void deleteByUid(String uid) {
        synchronized (this) {
            QueryBuilder<User2> queryBuilder = queryBuilder();
            QueryBuilder.LOG_SQL = true;
            queryBuilder.where(Properties.uid.eq((Object) uid));
            deleteQuery = queryBuilder.buildDelete();
            deleteQuery.executeDeleteWithoutDetachingEntities();
        }
    }
}
