/*
 * Gives each session its own DownloadRecordDao, built from the master's shared config map with the
 * identity scope the caller chose.
 */
package com.fenvitor.mosaic_mini.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig downloadRecordDaoConfig;

    private final DownloadRecordDao downloadRecordDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so that the identity scope set next belongs to this session only
        // and the master's map entry is left as it was.
        downloadRecordDaoConfig = daoConfigMap.get(DownloadRecordDao.class).clone();
        downloadRecordDaoConfig.initIdentityScope(type);

        downloadRecordDao = new DownloadRecordDao(downloadRecordDaoConfig, this);

        // Registering lets the session's generic entity methods route DownloadRecord objects to
        // this DAO.
        registerDao(DownloadRecord.class, downloadRecordDao);
    }

    public DownloadRecordDao getDownloadRecordDao() {
        return downloadRecordDao;
    }
}
