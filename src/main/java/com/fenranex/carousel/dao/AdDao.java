/*
 * Keeps the local ad catalogue in t_ad.db and decides which downloaded ads are playable now. Rows
 * are stored and looked up by plan id, and findAll builds the playlist: advertiser ads in their
 * window first, then platform ads by has_income until AD_DELIVERY_COUNT is reached. The delete
 * methods remove a row together with its file on disk and report each deletion to the caller's
 * Handler as message 7 carrying the plan id as text. Database errors are caught and logged, so
 * callers get null, false or an empty or partial list instead of an exception.
 */
package com.fenranex.carousel.dao;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenranex.carousel.application.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 *  广告的数据库操作实现类
 */
public class AdDao implements BaseDao<ADInfo> {
    private static final String TAG = "AdDao";
    /**
     * Single xUtils database handle opened in the constructor; every query in this class goes
     * through it.
     */
    private DbManager utils;

    /**
     * DB_VERSION drives the schema migrations in the upgrade listener below.
     */
    public AdDao(int DB_VERSION) {
        DbManager.DaoConfig daoConfig =new DbManager.DaoConfig()
                .setDbName("t_ad.db")
                .setDbVersion(DB_VERSION)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        // Write-ahead logging lets reads proceed while another thread writes to
                        // the same database.
                        db.getDatabase().enableWriteAheadLogging();
                    }
                })
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                        // Runs each numbered step from oldVersion through newVersion inclusive, in
                        // order; for example, going from 3 to 6 adds has_income, then
                        // disable_status, then media_level_id. A failed step is printed and the
                        // loop goes on.
                        for (int i = oldVersion; i <= newVersion; i++) {
                            switch (i){
                                case 4:
                                    try {
                                        db.addColumn(ADInfo.class, "has_income");
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 5:
                                    try {
                                        db.addColumn(ADInfo.class, "disable_status");

                                        // Existing rows get disable_status 0 (enabled) explicitly,
                                        // since only the new column is written back.
                                        List<ADInfo> adInfos = db.findAll(ADInfo.class);
                                        for (ADInfo adInfo : adInfos){
                                            adInfo.setDisableStatus(0);
                                        }
                                        db.update(adInfos,new String[]{"disable_status"});
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 6:
                                    try {
                                        db.addColumn(ADInfo.class, "media_level_id");

                                        // Existing rows are all given media level 4.
                                        List<ADInfo> adInfos = db.findAll(ADInfo.class);
                                        for (ADInfo adInfo : adInfos){
                                            adInfo.setMediaLevelId(4);
                                        }
                                        db.update(adInfos,new String[]{"media_level_id"});
                                    } catch (DbException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });

        utils = x.getDb(daoConfig);
    }

    @Override
    public void save(ADInfo adInfo) {
        try {
            utils.save(adInfo);
        } catch (DbException e) {
            Log.e(TAG,"save"+e.getMessage());
        }
    }

    @Override
    public void delete(ADInfo adInfo) {
        try {
            utils.delete(adInfo);
        } catch (DbException e) {
            Log.e(TAG,"delete"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row for the plan whatever its download status, or null when there is none
     * or the query fails.
     */
    public ADInfo findAd(int plan_id) {
        ADInfo stored = null;
        try {
            stored = utils.selector(ADInfo.class).where("plan_id", "=", plan_id)
                   .findFirst();

        } catch (DbException e) {
            e.printStackTrace();
        }
        return stored;
    }

    /**
     * True only when a row for the plan exists and its file is marked downloaded.
     */
    public boolean findByPlanID(int plan_id) {
        ADInfo stored = null;
        try {
            stored = utils.selector(ADInfo.class).where("plan_id", "=", plan_id).and("status","=",ADInfo.FILE_STATUS_DOWNLOAD)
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
     * Each map must carry planId and disableStatus; both are turned into text and parsed, so a
     * missing key gives the text null and a NumberFormatException that is not caught here. Plans
     * not stored locally are skipped.
     */
    public void updateExtraAdPlan(List<HashMap<String, Object>> extraAdPlanList) {
        for (int i = 0; i < extraAdPlanList.size(); i++) {
            HashMap<String, Object> extraAdPlan = extraAdPlanList.get(i);
            ADInfo adInfo = findAd(Integer.parseInt("" + extraAdPlan.get("planId")));
            if (adInfo != null){
                adInfo.setDisableStatus(Integer.parseInt(""+extraAdPlan.get("disableStatus")));
                try {
                    utils.update(adInfo);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Updates the stored row matched by plan id, never the passed object itself, and inserts
     * nothing when no row exists. Only status and local path are copied, plus play time when the
     * stored creative type is 1.
     */
    @Override
    public void update(ADInfo adInfo) {
        try {
            ADInfo stored = findAd(adInfo.getPlanId());
            if (stored != null) {
                stored.setStatus(adInfo.getStatus());
                stored.setLocal_url(adInfo.getLocal_url());
                if (stored.getCreativeType() == 1) {
                    stored.setPlay_time(adInfo.getPlay_time());
                }
                utils.update(stored);
            }
        } catch (DbException e) {
            Log.e(TAG, "update" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {

    }

    @Override
    public ADInfo findById(Integer id) {
        return null;
    }

    /**
     * Each query requires a downloaded file, disable_status other than 1 and the current time
     * strictly inside the play window. Example with AD_DELIVERY_COUNT 5: two advertiser ads give
     * size 2, which is at most 4, so platform ads are appended until the size passes 4, giving 5
     * entries. Seven advertiser ads give all seven and no platform ad. On a database error the
     * list built so far is returned.
     */
    @Override
    public List<ADInfo> findAll() {
        List<ADInfo> all = new ArrayList<>();
        try {
            Log.d(TAG,"findAll");

            //优先显示广告客户的广告（仅限投放时间内）
            List<ADInfo> all_agent = utils.selector(ADInfo.class).where("status", "=", ADInfo.FILE_STATUS_DOWNLOAD).and("plan_id", "<", 50000001).and("disable_status", "!=", 1)
                    .and("start_time","<",System.currentTimeMillis()).and("end_time",">",System.currentTimeMillis()).findAll();

            //平台广告按 has_income 排序
            List<ADInfo> all_platform_income = utils.selector(ADInfo.class).where("status", "=", ADInfo.FILE_STATUS_DOWNLOAD).and("plan_id", ">", 50000000).and("disable_status", "!=", 1)
                    .and("start_time","<",System.currentTimeMillis()).and("end_time",">",System.currentTimeMillis()).orderBy("has_income").findAll();

            // Advertiser ads come first and are never trimmed, even when there are more than
            // AD_DELIVERY_COUNT.
            if (all_agent != null) {
                all.addAll(all_agent);
            }

            //数量不足 AD_DELIVERY_COUNT 时用平台广告补足
            if (all.size()<=MyApplication.AD_DELIVERY_COUNT-1){
                if (all_platform_income != null) {
                    for (int i = 0;i<all_platform_income.size();i++){
                        all.add(all_platform_income.get(i));
                        // Stops as soon as the list holds AD_DELIVERY_COUNT entries.
                        if(all.size()>MyApplication.AD_DELIVERY_COUNT-1){
                            break;
                        }
                    }
                }
            }

        } catch (DbException e) {
            Log.e(TAG,"findAll"+e.getMessage());
            e.printStackTrace();
        }
        return all;
    }

    /**
     * Builds a log line of every downloaded plan id, then the ids findAll would play now. Example:
     * downloaded 1, 2 and 50000003 with 1 and 50000003 playable gives "1,2,50000003-1,50000003".
     * With no downloaded rows no dash appears.
     */
    public String findSelectLog() {
        String str = "";
        List<ADInfo> all = new ArrayList<>();
        try {
            List<ADInfo> all_agent = utils.selector(ADInfo.class).where("status", "=", ADInfo.FILE_STATUS_DOWNLOAD).findAll();
            if (all_agent != null) {
                all.addAll(all_agent);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        for (int i=0;i<all.size();i++){
            // The last downloaded id ends with a dash, which separates the two lists.
            str = str + all.get(i).getPlanId()+(i==all.size()-1?"-":",");
        }

        List<ADInfo> all_today = findAll();
        for (int i=0;i<all_today.size();i++){
            str = str + all_today.get(i).getPlanId()+(i==all_today.size()-1?"":",");
        }

        return str;
    }

    /**
     * Returns every row with a positive delivery count, or an empty list when the query fails.
     */
    public List<ADInfo> findAllCountLog() {
        List<ADInfo> all = null;
        try {
            Log.d(TAG,"findAll");
            all = utils.selector(ADInfo.class).where("delivery_times", ">", 0).findAll();
        } catch (DbException e) {
            Log.e(TAG,"findAll"+e.getMessage());
            e.printStackTrace();
            all = new ArrayList<>();
        }
        return all;
    }

    /**
     * The row is looked up by the plan id as text. The deleted row's file is removed and message 7
     * is sent. Message 7 is also sent when no row exists, so the caller hears back either way, but
     * not when the row has no local path.
     */
    public void deleteSource(ADInfo adInfo,Handler videoHandler){
        try {
            ADInfo stored = utils.selector(ADInfo.class).where("plan_id", "=", ""+adInfo.getPlanId())
                    .findFirst();
            if (stored != null){
                delete(stored);

                // Uses the stored row's path, not the passed object's, because the caller's copy
                // may not have it.
                String url = stored.getLocal_url();
                if (url != null){
                    Log.e("--ddk--deleteFile->",stored.getFile_name()+"+++++"+url);
                    File file = new File(url);
                    if (file != null){
                        file.delete();

                        Message message = new Message();
                        message.what = 7; // 删除完成的消息
                        message.obj = ""+adInfo.getPlanId();
                        videoHandler.sendMessage(message);
                    }
                }
            }else {
                Message message = new Message();
                message.what = 7; // 删除完成的消息
                message.obj = ""+adInfo.getPlanId();
                videoHandler.sendMessage(message);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same steps as the ADInfo variant, with the plan id taken from the map's planId entry.
     */
    public void deleteSource(HashMap<String, Object> extraAdPlan, Handler videoHandler){
        try {
            ADInfo stored = utils.selector(ADInfo.class).where("plan_id", "=", ""+extraAdPlan.get("planId"))
                    .findFirst();
            if (stored != null){
                delete(stored);

                String url = stored.getLocal_url();
                if (url != null){
                    Log.e("--ddk--deleteFile->",stored.getFile_name()+"+++++"+url);
                    File file = new File(url);
                    if (file != null){
                        file.delete();

                        Message message = new Message();
                        message.what = 7; // 删除完成的消息
                        message.obj = ""+extraAdPlan.get("planId");
                        videoHandler.sendMessage(message);
                    }
                }
            }else {
                Message message = new Message();
                message.what = 7; // 删除完成的消息
                message.obj = ""+extraAdPlan.get("planId");
                videoHandler.sendMessage(message);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes two groups of downloaded ads: advertiser ads whose end time has passed, and platform
     * ads whose media level differs from the application's current one. Each row is deleted, its
     * file removed and one message 7 sent per row that had a local path.
     */
    public void deleteAllSource(Handler videoHandler) {
        try {
            List<ADInfo> all = new ArrayList<>();
            List<ADInfo> all_agent = utils.selector(ADInfo.class).where("status", "=", ADInfo.FILE_STATUS_DOWNLOAD).and("plan_id", "<", 50000001).and("end_time","<",System.currentTimeMillis()).findAll();
            // Ads that are not yet downloaded are not matched by either query and stay in the
            // table.
            List<ADInfo> all_plan = utils.selector(ADInfo.class).where("status", "=", ADInfo.FILE_STATUS_DOWNLOAD).and("plan_id", ">", 50000000).and("media_level_id","!=",MyApplication.getInstance().getMediaLevelId()).findAll();
            if (all_agent != null) {
                all.addAll(all_agent);
            }
            if (all_plan != null) {
                all.addAll(all_plan);
            }

            if (all != null){
                for (int i=0;i<all.size();i++){
                    ADInfo adInfo = all.get(i);
                    delete(adInfo);

                    String url = adInfo.getLocal_url();
                    if (url != null){
                        Log.e("--ddk--deleteFile->",adInfo.getFile_name()+"+++++"+url);
                        File file = new File(url);
                        if (file != null){
                            file.delete();

                            Message message = new Message();
                            message.what = 7; // 删除完成的消息
                            message.obj = ""+adInfo.getPlanId();
                            videoHandler.sendMessage(message);
                        }
                    }
                }
            }
        } catch (DbException e) {
            Log.e(TAG,"findAll"+e.getMessage());
            e.printStackTrace();
        }
    }



}
