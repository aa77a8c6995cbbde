/*
 * Holds one AttachmentDetailDao and one UserDao per session. Each DAO gets its own copy of the
 * master's config with the requested identity scope, and each entity class is registered to its
 * DAO so that generic session calls reach the right table.
 */
package com.torderel.android.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig attachmentDetailConfig;
    private final DaoConfig userConfig;

    private final AttachmentDetailDao attachmentDetailDao;
    private final UserDao userDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps initIdentityScope from changing the master's shared config, so every
        // session gets its own cache; the class must already be registered in DaoMaster.
        attachmentDetailConfig = daoConfigMap.get(AttachmentDetailDao.class).clone();
        attachmentDetailConfig.initIdentityScope(type);

        userConfig = daoConfigMap.get(UserDao.class).clone();
        userConfig.initIdentityScope(type);

        attachmentDetailDao = new AttachmentDetailDao(attachmentDetailConfig, this);
        userDao = new UserDao(userConfig, this);

        registerDao(AttachmentDetail.class, attachmentDetailDao);
        // User2 is the entity class that UserDao stores.
        registerDao(User2.class, userDao);
    }

    public AttachmentDetailDao getAttachmentDetailDao() {
        return attachmentDetailDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
