/*
 * Keeps per-day play counts for each plan in t_record.db. countAdd raises today's count for a
 * plan, creating the record on the first play of the day. findAllCountLog collects the records to
 * report, and countReset then subtracts exactly the counts that were read. Reporting is meant to
 * run in that order: findAllCountLog, send, then countReset with the same list, so plays made
 * while sending remain for the next report. Database errors are caught and logged.
 */
package com.fenranex.carousel.dao;

import android.text.TextUtils;
import android.util.Log;

import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 *      广告播放记录
 */
public class PlayRecordDao implements BaseDao<ADPlayRecord> {
    private static final String TAG = "PlayRecordDao";
    /**
     * xUtils handle for t_record.db, opened once in the constructor.
     */
    private DbManager utils;

    public PlayRecordDao(int DB_VERSION) {
        DbManager.DaoConfig daoConfig =new DbManager.DaoConfig()
                .setDbName("t_record.db")
                .setDbVersion(DB_VERSION)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        // Write-ahead logging lets countAdd write while a report query reads.
                        db.getDatabase().enableWriteAheadLogging();
                    }
                });

        utils = x.getDb(daoConfig);
    }


    @Override
    public void save(ADPlayRecord adPlayRecord) {
        try {
            utils.save(adPlayRecord);
        } catch (DbException e) {
            Log.e(TAG,"save"+e.getMessage());
        }
    }

    //删除记录
    @Override
    public void delete(ADPlayRecord adPlayRecord) {
        try {
            utils.delete(adPlayRecord);
        } catch (DbException e) {
            Log.e(TAG,"delete"+e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void update(ADPlayRecord adPlayRecord) {
        try {
            utils.update(adPlayRecord);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {

    }

    @Override
    public ADPlayRecord findById(Integer id) {
        return null;
    }

    @Override
    public List<ADPlayRecord> findAll() {
        List<ADPlayRecord> all = null;
        try {
            Log.d(TAG,"findAll");
            all = utils.selector(ADPlayRecord.class).where("status", "=", "2")
                    .and("start_time","<",System.currentTimeMillis()).and("end_time",">",System.currentTimeMillis()).findAll();
        } catch (DbException e) {
            Log.e(TAG,"findAll"+e.getMessage());
            e.printStackTrace();
            all = new ArrayList<>();
        }
        return all;
    }

    /**
     * Matches only today's record, by comparing delivery_date with Tools.getDate(); yesterday's
     * record for the same plan is not returned.
     */
    public ADPlayRecord findAd(int plan_id) {
        ADPlayRecord stored = null;
        try {
            stored = utils.selector(ADPlayRecord.class).where("plan_id", "=", plan_id)
                    .and("delivery_date","=",Tools.getDate()).findFirst();

        } catch (DbException e) {
            e.printStackTrace();
        }
        return stored;
    }

    /**
     * True when the plan already has a record dated today, whatever its count.
     */
    public boolean findByPlanID(int plan_id) {
        ADPlayRecord stored = null;
        try {
            stored = utils.selector(ADPlayRecord.class).where("plan_id", "=", plan_id).and("delivery_date","=",Tools.getDate())
                    .findFirst();

        } catch (DbException e) {
            e.printStackTrace();
        }
        if (stored != null){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Adds exactly one play to today's record for the plan, starting that record if none is found.
     */
    public void countAdd(ADInfo adInfo){
        try {
            ADPlayRecord stored = findAd(adInfo.getPlanId());
            if (stored == null) {
                stored = new ADPlayRecord();
                stored.setPlanId(adInfo.getPlanId());
                stored.setDeviceCode(MyApplication.getInstance().CODE);
                stored.setDeliveryDate(Tools.getDate());
            }
            stored.setDeliveryTimes(stored.getDeliveryTimes()+1);
            // saveOrUpdate inserts the new record or updates the stored one. For example, a first
            // play today saves a record with 1, and a third play raises it to 3.
            utils.saveOrUpdate(stored);
        } catch (DbException e) {
            Log.e(TAG, "update" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gathers today's records with zero plays, then records from any date with positive counts.
     * The two groups cannot overlap, so no record appears twice. If either query fails, an empty
     * list is returned even if the first part succeeded.
     */
    public List<ADPlayRecord> findAllCountLog() {
        List<ADPlayRecord> all = null;
        try {
            Log.d(TAG,"findAll");

            all = new ArrayList<>();
            //今天尚未播放的记录
            List<ADPlayRecord> all_unplayed_today = utils.selector(ADPlayRecord.class).where("delivery_times", "=", 0).and("delivery_date","=",Tools.getDate()).findAll();
            if (all_unplayed_today != null && all_unplayed_today.size()>0){
                all.addAll(all_unplayed_today);
            }

            //有播放次数的记录
            List<ADPlayRecord> all_played = utils.selector(ADPlayRecord.class).where("delivery_times", ">", 0).findAll();
            if (all_played != null && all_played.size()>0){
                all.addAll(all_played);
            }
        } catch (DbException e) {
            Log.e(TAG,"findAll"+e.getMessage());
            e.printStackTrace();
            all = new ArrayList<>();
        }
        return all;
    }

    // 记录重置：减去已发送的次数，发送期间新增的播放留到下次
    public void countReset(List<ADPlayRecord> all) {
        if (all != null && all.size()>0){
            for (int i=0;i<all.size();i++){
                ADPlayRecord record = all.get(i);
                SqlInfo sqlInfo = new SqlInfo("UPDATE t_record SET delivery_times = delivery_times - ? WHERE id = ?");
                sqlInfo.addBindArg(new KeyValue("delivery_times", record.getDeliveryTimes()));
                sqlInfo.addBindArg(new KeyValue("id", record.getId()));
                try {
                    utils.executeUpdateDelete(sqlInfo);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Expects a single numeric plan id; text that is not a plain integer makes parseInt throw
     * NumberFormatException, which only DbException handling does not catch. Every record of that
     * plan is deleted across all dates.
     */
    public void deleteRecord(String planIds) {
        if (!TextUtils.isEmpty(planIds)){
            try {
                List<ADPlayRecord> all = utils.selector(ADPlayRecord.class).where("plan_id", "=",Integer.parseInt(planIds)).findAll();
                if (all != null){
                    for (int i=0;i<all.size();i++){
                        ADPlayRecord adPlayRecord = all.get(i);
                        delete(adPlayRecord);
                    }
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }
}
