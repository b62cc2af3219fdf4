/*
 * Process-wide singleton. onCreate initialises xUtils, creates the ad, play-record and config
 * DAOs, and installs a crash handler. That handler writes the stack trace to a file, relaunches
 * WelcomeActivity in a fresh task and kills the process. The remaining methods are a facade over
 * the three DAOs: save methods run each write on a new thread, and all other methods run on the
 * caller's thread. Static fields hold shared settings; sendDeviceLog posts a log entry only while
 * appRunLogSwitchStatus is "1".
 */
package com.fenranex.carousel.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.JsonUtil;
import com.common.internet.ResponseEntity;
import com.fenranex.carousel.WelcomeActivity;
import com.fenranex.carousel.dao.ADInfo;
import com.fenranex.carousel.dao.ADPlayRecord;
import com.fenranex.carousel.dao.AdDao;
import com.fenranex.carousel.dao.Config;
import com.fenranex.carousel.dao.ConfigDao;
import com.fenranex.carousel.dao.PlayRecordDao;
import com.fenranex.carousel.download.DownFileUtils;
import com.fenranex.carousel.utils.Constant;
import com.fenranex.carousel.utils.PreferenceUtil;
import com.fenranex.carousel.utils.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;

import org.xutils.x;

@SuppressLint("SdCardPath")
public class MyApplication extends Application {

    /**
     * Set in onCreate and null before it; getInstance returns it as is.
     */
    public static MyApplication mInstance = null;

    public  static String BasePicUrl = "http://203.0.113.10:8104/";
    /**
     * Only the exact text "1" enables sendDeviceLog; any other value disables it.
     */
    public  static String appRunLogSwitchStatus = "0";
    public  static int AD_DELIVERY_COUNT = 15;
    public String CODE = "";//机器码

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this ;

        x.Ext.init(this);

        // The facade methods below dereference these DAOs, so they must not be called before
        // onCreate has run.
        adDao = new AdDao(6);
        playRecordDao = new PlayRecordDao(1);
        configDao = new ConfigDao(1);

        // This handler is per-thread and is set on the thread running onCreate. Uncaught
        // exceptions on other threads, such as the save threads below, do not reach it.
        Thread.currentThread().setUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
    }

    private class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            e.printStackTrace();
            try {
                // PrintStream on a File truncates it, so the file holds only the most recent
                // crash.
                String errPath = DownFileUtils.getImagesDir(mInstance, "Fenranex") + "fenranex_error.txt";
                PrintStream printStream = new PrintStream(new File(errPath));
                e.printStackTrace(printStream);
            } catch (FileNotFoundException el) {
                el.printStackTrace();
            }

            Intent intent = new Intent();
            intent.setClass(MyApplication.mInstance, WelcomeActivity.class);
            // CLEAR_TASK works only together with NEW_TASK, added next. Starting an activity from
            // the application context also needs NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);//清除当前task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在新task中启动
            mInstance.startActivity(intent);

            Log.e("--ddk---killProcess>", "3333333333333333333333333333333333333");
            // The kill comes after startActivity, so the relaunch request is issued before the
            // process ends.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    //app run log
    public static void sendDeviceLog(final int type, final String logContent){
        // Does nothing unless the switch is "1". type is sent as its decimal text under logType.
        if("1".equals(appRunLogSwitchStatus)){
            final HashMap<String,String> parmas = new HashMap<String,String>();
            parmas.put("logType", ""+type);
            parmas.put("logContent", logContent);
            Log.e("--ddk---sendDeviceLog>",logContent);
            try {
                FastHttp.ajax(Constant.DEVICE_LOG,"",parmas, new AjaxCallBack() {
                    @Override
                    public void callBack(ResponseEntity status) {
                        switch (status.getStatus()){
                            case ResponseEntity.SUCCESS:{
                                // parseJsonFinal turns scalars into Strings, so message is
                                // compared as text. A missing key becomes "null".
                                final HashMap<String, Object> http_data = JsonUtil.parseJsonFinal(status.getContentAsString(), MyApplication.mInstance);
                                final String message = ""+http_data.get("message");
                                Log.e("--ddk---sendLogresult>",http_data.toString());
                                if("success".equals(message)) {

                                }
                            }
                               break;
                        }
                    }
                    @Override
                    public boolean stop() {
                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*********************************** 保存指定广告  **********************************
     * @param adInfo
     */
    public void saveAD(final ADInfo adInfo) {
        if (adInfo == null) {
            return;
        }
        // Each save starts its own thread, so two saves run in no fixed order and the caller
        // returns before the row is written.
        new Thread(new Runnable() {
            @Override
            public void run() {
                adDao.save(adInfo);
            }
        }).start();
    }
    /*********************************** 更新指定表单数据 AD 广告数据  **********************************
     * @param adInfo
     */
    public void updateAd(ADInfo adInfo) {
        // Unlike saveAD, updates and lookups block the calling thread.
        adDao.update(adInfo);
    }
    /*********************************** 从表单中查找数据AD广告数据  **********************************/
    public List<ADInfo> findAll() {
        return adDao.findAll();
    }
    public String findSelectLog() {
        return adDao.findSelectLog();
    }
    /*********************************** 按条件查询AD广告数据是否存在 **********************************
     * @param plan_id
     * @return
     */
    public boolean findByPlanID(int plan_id) {
        return adDao.findByPlanID(plan_id);
    }

    private AdDao adDao;


    private PlayRecordDao playRecordDao;

    /**
     * Same pattern as saveAD: a null record is ignored, and the write happens later on a new
     * thread.
     */
    public void saveADRecord(final ADPlayRecord adLog) {
        if (adLog == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                playRecordDao.save(adLog);
            }
        }).start();
    }


    public void countReset(List<ADPlayRecord> sent) {
        playRecordDao.countReset(sent);
    }

    public boolean getRecordByPlanId(int plan_id) {
        return playRecordDao.findByPlanID(plan_id);
    }
    public void countAdd(ADInfo adInfo) {
        playRecordDao.countAdd(adInfo);
    }


    public List<ADPlayRecord> findAllCountLog() {
        return playRecordDao.findAllCountLog();
    }
    public void deleteRecord(String plan_id) {
        playRecordDao.deleteRecord(plan_id);
    }


    public static MyApplication getInstance() {
        return mInstance;
    }



    public void deleteSource(HashMap<String, Object> delete, final Handler handler) {
        adDao.deleteSource(delete,handler);
    }
    public void deleteSource(final ADInfo adInfo, final Handler handler) {
        adDao.deleteSource(adInfo,handler);
    }

    public void deleteAllSource(final Handler handler) {
        adDao.deleteAllSource(handler);
    }
    public void updateExtraAdPlan(final List<HashMap<String, Object>> extraAdPlanList) {
        adDao.updateExtraAdPlan(extraAdPlanList);
    }
    public int getMediaLevelId(){
        // Returns 4 unless the stored preference passes the Tools.isNull check. Stored text that
        // is not numeric makes parseInt throw NumberFormatException.
        int mediaLevelId = 4;
        String str = PreferenceUtil.getInstance(mInstance).getStringValue("mediaLevelId");
        if(!Tools.isNull(str)){
            mediaLevelId = Integer.parseInt(str);
        }
        return mediaLevelId;
    }


    /****************************************CONFIG********************************************************/
    private ConfigDao configDao;
    public void saveDevice(final Config config) {
        if (config == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread, so findDeviceCode called right after saveDevice may not
                // see the new config yet.
                configDao.save(config);
            }
        }).start();
    }

    public Config findDeviceCode(int system_id){
        return configDao.findConfig(system_id);
    }


    //获取版本名
    public String getVersionName() {
        PackageManager manager = this.getPackageManager();
        // Stays "" if the package manager cannot find this package.
        String name ="";
        try {
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }
}
