package com.torderel.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public class DaoSession extends a.a.a.c_2 {

    private final a.a.a.b.a_2 attachmentDetailConfig;
    private final a.a.a.b.a_2 userConfig;

    private final AttachmentDetailDao attachmentDetailDao;
    private final UserDao userDao;

    public DaoSession(SQLiteDatabase db, a.a.a.a.d_2 type, Map<Class<? extends a.a.a.a_2<?, ?>>, a.a.a.b.a_2> daoConfigMap) {
        super(db);

        // A DAO class missing from daoConfigMap gives null here, and the call on it throws.
        attachmentDetailConfig = daoConfigMap.get(AttachmentDetailDao.class).a();
        attachmentDetailConfig.a(type);

        userConfig = daoConfigMap.get(UserDao.class).a();
        userConfig.a(type);

        attachmentDetailDao = new AttachmentDetailDao(attachmentDetailConfig, this);
        userDao = new UserDao(userConfig, this);

        // Entity classes stay paired with their DAOs: AttachmentDetail with attachmentDetailDao,
        // User2 with userDao.
        a(AttachmentDetail.class, attachmentDetailDao);
        a(User2.class, userDao);
    }

    public AttachmentDetailDao getAttachmentDetailDao() {
        return attachmentDetailDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
