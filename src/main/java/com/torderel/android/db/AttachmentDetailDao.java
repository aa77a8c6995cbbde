/*
 * Maps AttachmentDetail objects onto the ATTACHMENT_DETAIL SQLite table through greenDAO's
 * AbstractDao, keyed by the entry uid string. createTable defines four columns in the order of the
 * Properties ordinals. bindValues writes an entity into statement parameters 1 to 4, and
 * readEntity reads offset+0 to offset+3 in that same order, so all three must change together.
 * findByEntryUid builds its query under the DAO's lock and then runs it on a per-thread copy.
 */
package com.torderel.android.db;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class AttachmentDetailDao extends AbstractDao<AttachmentDetail, String> {

    public static final String TABLENAME = "ATTACHMENT_DETAIL";


    public static class Properties {
        /**
         * entryUid is the only property flagged as primary key; its ordinal 0 ties it to column
         * offset+0 in readKey and readEntity.
         */
        public final static Property entryUid = new Property(0, String.class, "entry_uid", true, "ENTRY_UID");
        public final static Property fileName = new Property(1, String.class, "fileName", false, "FILE_NAME");
        public final static Property fileSize = new Property(2, Long.class, "fileSize", false, "FILE_SIZE");
        public final static Property checkSum = new Property(3, String.class, "checkSum", false, "CHECK_SUM");
    }

    public Query<AttachmentDetail> query;

    public AttachmentDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @SuppressWarnings("rawtypes")
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing database does not fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"ATTACHMENT_DETAIL\" (" + //
            "\"ENTRY_UID\" TEXT PRIMARY KEY NOT NULL ," + // 0: entryUid
            "\"FILE_NAME\" TEXT," + // 1: fileName
            "\"FILE_SIZE\" INTEGER," + // 2: fileSize
            "\"CHECK_SUM\" TEXT);"); // 3: checkSum
    }

    @Override
    protected String updateKeyAfterInsert(AttachmentDetail entity, long rowId) {
        // The key is the entity's own uid, so the SQLite row id passed in is ignored.
        return getKey(entity, rowId);
    }

    /**
     * Casts the untyped entity and delegates to bindValues; any other type throws
     * ClassCastException.
     */
    protected void a(SQLiteStatement stmt, Object entity) {
        bindValues(stmt, (AttachmentDetail) entity);
    }

    public Object c(Cursor cursor, int offset) {
        return readKey(cursor, offset);
    }

    public Object d(Cursor cursor, int offset) {
        return readEntity(cursor, offset);
    }

    protected void bindValues(SQLiteStatement stmt, AttachmentDetail entity) {
        // Null fields are skipped rather than bound, so clearing first makes each skipped slot SQL
        // NULL instead of a value left over from a previous entity on a reused statement.
        stmt.clearBindings();

        String entryUid = entity.getEntryUid();
        if (entryUid != null) {
            stmt.bindString(1, entryUid);
        }
 
        String fileName = entity.getFileName();
        if (fileName != null) {
            stmt.bindString(2, fileName);
        }
 
        Long fileSize = entity.getFileSize();
        if (fileSize != null) {
            stmt.bindLong(3, fileSize);
        }
 
        String checkSum = entity.getCheckSum();
        if (checkSum != null) {
            stmt.bindString(4, checkSum);
        }
    }

    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    public AttachmentDetail readEntity(Cursor cursor, int offset) {
        // Arguments follow column order: offset 0 uid, 1 name, 2 size, 3 checksum. A NULL column
        // becomes null, never 0 or an empty string.
        AttachmentDetail entity = new AttachmentDetail( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // entryUid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // fileName
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // fileSize
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // checkSum
        );
        return entity;
    }
    
    protected String getKey(AttachmentDetail entity, long rowId) {
        return entity.getEntryUid();
    }

    @Override
    protected String getKey(AttachmentDetail entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.getEntryUid() : null;
    }

    @Override
    protected void readEntity(Cursor cursor, AttachmentDetail entity, int offset) {
        entity.setEntryUid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setFileName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFileSize(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCheckSum(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    public List<AttachmentDetail> findByEntryUid(String entryUid) {
        Query<AttachmentDetail> built;
    	// The lock only guards building the query and publishing it to the shared query field;
    	// forCurrentThread gives the calling thread its own Query, so the listing runs outside the
    	// lock.
    	synchronized (this) {
    		QueryBuilder<AttachmentDetail> queryBuilder = queryBuilder();
            // ENTRY_UID is the primary key, so the returned list holds at most one entity.
            queryBuilder.where(Properties.entryUid.eq((Object) entryUid));
            built = query = queryBuilder.build();
    	}

        return built.forCurrentThread().list();
    }    
}
