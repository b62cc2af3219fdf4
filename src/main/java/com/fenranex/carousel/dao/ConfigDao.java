/*
 * Stores configuration rows in t_config.db, keyed by system id through findConfig. save inserts a
 * new row or hands over to update, which copies only the device code onto the stored row. The
 * upgrade listener runs no migration steps, and findById, findAll and deleteAll do nothing useful:
 * they return null or are empty.
 */
package com.fenranex.carousel.dao;

import android.util.Log;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 *  配置的数据库操作实现类
 */
public class ConfigDao implements BaseDao<Config> {
    private static final String TAG = "ConfigDao";
    /**
     * xUtils handle for t_config.db, set once in the constructor.
     */
    private DbManager utils;

    public ConfigDao(int DB_VERSION) {
        DbManager.DaoConfig daoConfig =new DbManager.DaoConfig()
                .setDbName("t_config.db")
                .setDbVersion(DB_VERSION)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        // Write-ahead logging lets reads run while another thread writes.
                        db.getDatabase().enableWriteAheadLogging();
                    }
                })
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    }
                });

        utils = x.getDb(daoConfig);
    }

    /**
     * Acts as an upsert keyed on system_id. It inserts when no row has that system id and
     * otherwise copies the passed device code onto the stored row.
     */
    @Override
    public void save(Config config) {
        try {
            Config stored = findConfig(config.getSystemId());
            if (stored == null){
                utils.save(config);
            }else {
                update(config);
            }
        } catch (DbException e) {
            Log.e(TAG,"save"+e.getMessage());
        }
    }

    @Override
    public void delete(Config config) {
        try {
            utils.delete(config);
        } catch (DbException e) {
            Log.e(TAG,"delete"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row with this system id, or null on no match or on a query error; save and
     * update both rely on this to tell insert from update.
     */
    public Config findConfig(int system_id) {
        Config stored = null;
        try {
            stored = utils.selector(Config.class).where("system_id", "=", system_id)
                    .findFirst();

        } catch (DbException e) {
            e.printStackTrace();
        }
        return stored;
    }

    @Override
    public void update(Config config) {
        try {
            Config stored = findConfig(config.getSystemId());
            if (stored != null) {
                stored.setDeviceCode(config.getDeviceCode());

                utils.update(stored);
            }
        } catch (DbException e) {
            Log.e(TAG, "update" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public Config findById(Integer id) {
        return null;
    }

    @Override
    public List<Config> findAll() {
        return null;
    }

    @Override
    public void deleteAll() {

    }

}
