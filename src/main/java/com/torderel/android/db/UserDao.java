package com.torderel.android.db;

import a.a.a.c.g;
import a.a.a.c.h;
import a.a.a.c.j;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torderel.android.AppSettings;

import java.util.List;

/**
 * Stores User2 rows in USER, one row per (FOR_USER_ID, UID) pair, so the same uid can appear once
 * per owner. Every query method below restricts rows to the current user's forUserId, except
 * deleteByUid.
 */
public class UserDao extends a.a.a.a_2 {

    public static final String TABLENAME = "USER";


    public static class Properties {
        /**
         * The leading numbers are the column indices in createTable. No property is flagged as the
         * key, because the key spans two columns.
         */
        public final static a.a.a.g forUserId = new a.a.a.g(0, String.class, "ForUserId", false, "FOR_USER_ID");
        public final static a.a.a.g uid = new a.a.a.g(1, String.class, "Uid", false, "UID");
        public final static a.a.a.g isTeam = new a.a.a.g(2, Integer.class, "isTeam", false, "IS_TEAM");
        public final static a.a.a.g thumbnailUrl = new a.a.a.g(3, String.class, "thumbnailUrl",
                false, "THUMBNAIL_URL");
        public final static a.a.a.g userAlias = new a.a.a.g(4, String.class, "userAlias",
                false, "USER_ALIAS");
        public final static a.a.a.g userEmail = new a.a.a.g(5, String.class, "userEmail",
                false, "USER_EMAIL");
        public final static a.a.a.g firstName = new a.a.a.g(6, String.class, "firstName", false, "FIRST_NAME");
        public final static a.a.a.g lastName = new a.a.a.g(7, String.class, "lastName", false, "LAST_NAME");
        public final static a.a.a.g displayName = new a.a.a.g(8, String.class, "displayName", false, "DISPLAY_NAME");
        public final static a.a.a.g isRapport = new a.a.a.g(9, Integer.class, "isRapport", false, "IS_RAPPORT");
        public final static a.a.a.g relevancy = new a.a.a.g(10, Integer.class, "relevancy", false, "RELEVANCY");
    }

    public g<User2> userQuery;
    public a.a.a.c.e_2<User2> deleteQuery;

    public UserDao(a.a.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @SuppressWarnings("rawtypes")
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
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
        // The index uses the same constraint prefix as the table, so ifNotExists also guards the
        // index.
        db.execSQL("CREATE INDEX " + constraint + "IDX_USER_IS_TEAM ON USER" + " (\"IS_TEAM\");");
    }

    @SuppressWarnings("rawtypes")
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"";
        db.execSQL(sql);
    }

    @Override
    public long a(Object entity) {
        // Every insert is routed through insertUser, so the status check always applies.
        return insertUser((User2) entity);
    }

    @Override
    protected Object a(Object entity, long rowId) {
        return getKey((User2) entity, rowId);
    }

    @Override
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (User2) entity);
    }

    @Override
    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    @Override
    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    /**
     * Bind positions 1..11 follow the column order in createTable. Getter and column names differ:
     * department fills THUMBNAIL_URL, alias fills USER_ALIAS, status fills IS_RAPPORT and position
     * fills RELEVANCY. ownerId and uid are bound unconditionally and must be non-null for their
     * NOT NULL columns.
     */
    protected void bindValues(SQLiteStatement stmt, User2 entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getOwnerId());
        stmt.bindString(2, entity.getUid());

        Integer isTeam = entity.getIsTeam();
        if (isTeam != null) {
            stmt.bindLong(3, isTeam);
        }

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

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(10, status);
        }

        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(11, position);
        }

    }

    /**
     * There is no single-column key, so readKey and getKey return null.
     */
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }    

    public User2 readEntity(Cursor cursor, int offset) {
        // ownerId and uid are read without null checks because their columns are NOT NULL.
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

    public long insertUser(User2 user) {
        // status is the value written to IS_RAPPORT.
        if (user.getStatus() == null)
            throw new IllegalStateException("You must specify is_rapport filed!!");

        return super.a(user);
    }

    public List<User2> findUsersByName(String search, boolean includeTeams) {
        return findUsersByNameFiltered(search, includeTeams, false);
    }

    /**
     * onlyTeams takes precedence over includeTeams. With neither set, only rows with isTeam 0 are
     * returned. displayName gets search wrapped in % on both sides, while userEmail gets only a
     * trailing %. A null search is concatenated as the text "null".
     */
    public List<User2> findUsersByNameFiltered(String search, boolean includeTeams, boolean onlyTeams) {
        // The builder is made and userQuery is replaced under the DAO's lock.
        synchronized (this) {
            h<User2> queryBuilder = d();
            h.a_5 = true;
            
            if (onlyTeams) {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
                queryBuilder.a(Properties.isTeam.a(Integer.valueOf(1)), new j[0]);
                queryBuilder.a(Properties.displayName.a("%" + search + "%"), Properties.userEmail.a(search + "%"), new j[0]);
            } else if (includeTeams) {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
                queryBuilder.a(Properties.displayName.a("%" + search + "%"), Properties.userEmail.a(search + "%"), new j[0]);
            } else {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
                queryBuilder.a(Properties.isTeam.a(Integer.valueOf(0)), new j[0]);
                queryBuilder.a(Properties.displayName.a("%" + search + "%"), Properties.userEmail.a(search + "%"), new j[0]);
            }
            queryBuilder.a(Properties.isTeam);
            queryBuilder.b(Properties.isRapport);
            queryBuilder.a(Properties.relevancy);
            queryBuilder.a(Properties.firstName);
            userQuery = queryBuilder.a();
        }

        return userQuery.b().c();
    }

    /**
     * offset and numItems are passed to the builder unchanged. The branch rules match
     * findUsersByNameFiltered.
     */
    public List<User2> findUsersPage(boolean includeTeams, boolean onlyTeams, int offset, int numItems) {
        synchronized (this) {
            h<User2> queryBuilder = d();
            h.a_5 = true;
            
            if (onlyTeams) {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
                queryBuilder.a(Properties.isTeam.a(Integer.valueOf(1)), new j[0]);
            } else if (includeTeams) {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
            } else {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
                queryBuilder.a(Properties.isTeam.a(Integer.valueOf(0)), new j[0]);
            }
            queryBuilder.a(Properties.isTeam);
            queryBuilder.a(Properties.firstName);
            queryBuilder.b(offset).a(numItems);
            userQuery = queryBuilder.a();
        }

        return userQuery.b().c();
    }

    /**
     * skipNameFilter is ignored when onlyTeams is true.
     */
    public List<User2> findUserList(boolean includeTeams, boolean onlyTeams, boolean skipNameFilter) {
        synchronized (this) {
            h<User2> queryBuilder = d();
            h.a_5 = true;
            
            if (onlyTeams) {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
                queryBuilder.a(Properties.isTeam.a(Integer.valueOf(1)), new j[0]);
            } else if (includeTeams) {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
                if (!skipNameFilter)
                    queryBuilder.a(Properties.displayName.b(""), new j[0]);
            } else {
                if (!skipNameFilter)
                    queryBuilder.a(Properties.displayName.b(""), new j[0]);
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
                queryBuilder.a(Properties.isTeam.a(Integer.valueOf(0)), new j[0]);
            }
            queryBuilder.a(Properties.isTeam);
            queryBuilder.b(Properties.isRapport);
            queryBuilder.a(Properties.relevancy);
            userQuery = queryBuilder.a();
        }

        return userQuery.b().c();
    }

    /**
     * No query is cached, and the count is taken inside the lock.
     */
    public long countUsers(boolean includeTeams, boolean onlyTeams) {
        synchronized (this) {
            h<User2> queryBuilder = d();
            h.a_5 = true;

            if (onlyTeams) {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
                queryBuilder.a(Properties.isTeam.a(Integer.valueOf(0)), new j[0]);
            } else if (includeTeams) {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
            } else {
                queryBuilder.a(Properties.forUserId.a((Object) AppSettings.getCurrentUser().getUserId()), new j[0]);
                queryBuilder.a(Properties.isTeam.a(Integer.valueOf(0)), new j[0]);
            }
            return queryBuilder.d();
        }
    }

    /**
     * No forUserId condition is added, so rows with this uid are deleted for every owner.
     */
    public void deleteByUid(String uid) {
        synchronized (this) {
            h<User2> queryBuilder = d();
            h.a_5 = true;
            queryBuilder.a(Properties.uid.a((Object) uid), new j[0]);
            deleteQuery = queryBuilder.b();
            deleteQuery.b();
        }
    }
}
