/*
 * Runs a full-screen ad player that registers the device with a server, loads timing settings,
 * downloads ad plans and loops the stored ads, either as a single video or as a run of image
 * slides. A single Handler acts as the scheduler. Banner refresh, plan fetch, expired-plan
 * cleanup, log upload, heartbeat, download-status polling and network retry are message codes that
 * get re-posted after their intervals. Startup order matters: getCode must succeed before the
 * heartbeat and getConfig run, and getConfig must finish before the first plan fetch, because it
 * supplies the intervals and the play-count threshold. The binding flag isBind and the layout
 * choice screenStyle are shared: the heartbeat changes them and initBanner decides from them
 * whether ads play.
 */
package com.fenranex.carousel;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.JsonUtil;
import com.common.internet.ResponseEntity;
import com.maning.updatelibrary.InstallUtils;
import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.dao.ADInfo;
import com.fenranex.carousel.dao.ADPlayRecord;
import com.fenranex.carousel.download.DownImageUtil;
import com.fenranex.carousel.download.XPermissionUtils;
import com.fenranex.carousel.utils.Constant;
import com.fenranex.carousel.utils.HttpUtil;
import com.fenranex.carousel.utils.PermissionUtils;
import com.fenranex.carousel.utils.PreferenceUtil;
import com.fenranex.carousel.utils.SaveDeviceMessageInfo;
import com.fenranex.carousel.utils.Tools;
import com.fenranex.carousel.view.FullScreenVideoView;
import com.zy.bannermul.Banner;
import com.zy.bannermul.BannerPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseForHomeActivity {

    private LinearLayout ll_banner;
    private TextView tv_code,tv_show_code;
    private DownImageUtil mDownImageUtil;
    private LinearLayout ll_bg;
    private RelativeLayout rl_main;
    private boolean isFirst = true;
    /**
     * Set to false after the first successful registration response, so later getCode calls from
     * onCreate, checkNetWork or startSystem do not re-run the heartbeat, update check and config
     * chain a second time.
     */
    private boolean ONLYGETCODE = true;
    /**
     * Delay before the first banner build after an online start, and before initBanner retries
     * when the device is unbound or has no stored ads; getConfig does not change it.
     */
    private long INIT_BANNER_TIME = 10000;
    /**
     * Number of stored ads at which initBanner starts playback at once; with fewer ads it waits 15
     * s first. getConfig replaces it with adDeliveryCount when that value is a positive integer.
     */
    private int AD_DELIVERY_COUNT = 15;
    /**
     * Intervals in milliseconds for the plan fetch, expired-plan cleanup, log upload, heartbeat
     * and download-status polling; these are defaults that getConfig overwrites with server
     * values.
     */
    private long GET_FILE_TIME = 10*60*1000;
    private long DELETE_FILE_TIME = 5*60*1000;
    private long SEND_LOG_TIME = 5*60*1000;
    private long SEND_HEARTBEAT = 5*60*1000;
    private long DOWNLOAD_STATUS_TIME = 10*1000;
    /**
     * Daily window checked before a play is counted and before play logs are sent; getConfig
     * overwrites both ends.
     */
    private String start_time = "8:00:00";
    private String end_time = "23:59:59";
    private int area_id = 2;
    int count = 10;
    private FullScreenVideoView vv_ad;
    /**
     * In-memory copy of the stored ads that showBanner walks by index; initBanner refills it from
     * MyApplication.findAll on each cycle.
     */
    private List<ADInfo> all = new ArrayList<>();
    /**
     * Both are read from the saved "screenStyle,isBind" string in onCreate and refreshed by each
     * heartbeat; "1" is the only value ever tested, so anything else acts as unbound or as the
     * other screen style.
     */
    private String screenStyle = "0";
    private String isBind = "0";
    private BroadcastReceiver homeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
//   View 对象。即在View执行了setKeepScreenOn 后，只要View还在屏幕上显示着，屏幕就不会息屏睡眠。对应的View执行了onDetachedFromWindow ，就不再阻止息屏了。
// 　　Activity 。Activity的 getWindow().setFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); ，	那么在该Activity显示的情况下，屏幕不会息屏睡眠。
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        ll_banner = findViewById(R.id.ll_banner);
        tv_code = findViewById(R.id.tv_code);
        tv_show_code = findViewById(R.id.tv_show_code);
        ll_bg = findViewById(R.id.ll_bg);
        rl_main = findViewById(R.id.rl_main);
        vv_ad = findViewById(R.id.vv_ad);

        // The layout extends under the status bar, and on Lollipop and later the bar is made
        // transparent, so the background image fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //状态栏背景改为全透明显示
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // The device id saved on a previous run is shown until getCode replaces it with the code
        // the server returns.
        MyApplication.getInstance().CODE = SaveDeviceMessageInfo.readDeviceId(this);
        Log.e("--ddk---DeviceId>", "DeviceId=" + MyApplication.getInstance().CODE);
        tv_code.setText(MyApplication.getInstance().CODE);
        // The saved binding string has the form screenStyle,isBind; for example "1,1" means screen
        // style 1 and bound. Without a comma both fields keep their defaults of "0".
        String _isBind = SaveDeviceMessageInfo.readBind(this);
        if(!Tools.isNull(_isBind) && _isBind.contains(",")){
            String[] split = _isBind.split(",");
            screenStyle = split[0];
            isBind = split[1];
        }
        // With a network, registration starts at once and the banner, cleanup and log timers are
        // armed. Without one, initBanner runs immediately from whatever is stored and message 13
        // checks the network again after 3 s.
        if (isNetworkAvalible(this)) {
            getCode();
            if (mDownImageUtil == null) {
                mDownImageUtil = new DownImageUtil(this);
            }
            // The heartbeat starts only after getCode succeeds, and the plan fetch only after
            // getConfig succeeds, so neither is armed here.
            handler.sendEmptyMessageDelayed(1, INIT_BANNER_TIME);
            handler.sendEmptyMessageDelayed(3, DELETE_FILE_TIME);
            handler.sendEmptyMessageDelayed(6, SEND_LOG_TIME);
        } else {
            Toast.makeText(this, "暂无网络，请连接网络", Toast.LENGTH_LONG).show();
            handler.sendEmptyMessageDelayed(1, 0);
            handler.sendEmptyMessageDelayed(13, 3000L);
        }

        // Pressing Home kills the whole process rather than leaving the player running in the
        // background.
        homeReceiver = HomeReceiverUtil.registerHomeKeyReceiver(this, new HomeReceiverUtil.HomeKeyListener() {
            @Override
            public void homeKey() {
                Log.e("--ddk---killProcess>", "111111111111111111111111111111111111");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    /**
     * Re-runs through message 13 every 3 s until some network reports connected. It posts no
     * message 1 because the offline branch of onCreate already started the banner loop, and each
     * path of initBanner and showBanner posts the next step.
     */
    private void checkNetWork(){
        if (isNetworkAvalible(MainActivity.this)) {
            getCode();
            if (mDownImageUtil == null) {
                mDownImageUtil = new DownImageUtil(MainActivity.this);
            }
            handler.sendEmptyMessageDelayed(3, DELETE_FILE_TIME);
            handler.sendEmptyMessageDelayed(6, SEND_LOG_TIME);
            // Drops any network check still queued once the connection is up.
            handler.removeMessages(13);
            Log.e("--ddk---checkNetWork>", "checkNetWork=" + "有");
        } else {
            handler.sendEmptyMessageDelayed(13, 3000L);
            Log.e("--ddk---checkNetWork>", "checkNetWork=" + "无");
        }
    }

    /**
     * Performs the same startup as the online branch of onCreate: registration, then the banner,
     * cleanup and log timers.
     */
    private void startSystem() {
        getCode();
        if(mDownImageUtil == null){
            mDownImageUtil = new DownImageUtil(this);
        }
        handler.sendEmptyMessageDelayed(1,INIT_BANNER_TIME);
        handler.sendEmptyMessageDelayed(3, DELETE_FILE_TIME);
        handler.sendEmptyMessageDelayed(6, SEND_LOG_TIME);
    }

    //获取当前区县背景图
    private int getAreaBg() {
        int resource_id;
        // screenStyle "1" picks icon_huzhou_ad_shu; every other value, including the default "0",
        // picks icon_huzhou_ad.
        if ("1".equals(screenStyle)) {
            resource_id = R.mipmap.icon_huzhou_ad_shu;
        } else {
            resource_id = R.mipmap.icon_huzhou_ad;
        }
        return resource_id;
    }

    /**
     * 初始化广告显示
     */
    private void initBanner() {
        // Only a bound device plays ads. An unbound one shows the plain background and the
        // registration panel, then checks again after INIT_BANNER_TIME.
        if ("1".equals(isBind)) {
            rl_main.setBackgroundResource(getAreaBg());
            ll_bg.setVisibility(View.GONE);
            tv_show_code.setText(Tools.toNull(SaveDeviceMessageInfo.readDeviceId(this)));
            vv_ad.setVisibility(View.GONE);
            ll_banner.setVisibility(View.GONE);
            // The list is rebuilt from storage on each cycle, so ads added by the download job or
            // removed by the cleanup job take effect at the next cycle.
            if(all.size() != 0){
                all.clear();
            }
           // A null or empty store means nothing is available to play yet, so the method polls
           // again after INIT_BANNER_TIME instead of showing anything.
           if(MyApplication.getInstance().findAll() == null) {
               handler.sendEmptyMessageDelayed(1,INIT_BANNER_TIME);
               Log.e("--ddk---findAll>", "initBanner," + "size=" + all.size());
            }else{
                all.addAll(MyApplication.getInstance().findAll());
                Log.e("--ddk---findAll>", "initBanner," + "size=" + all.size());
                if(all.size() == 0){
                    handler.sendEmptyMessageDelayed(1, INIT_BANNER_TIME);
                }else{
                    // Reports the entries from findSelectLog once at the start of each playback
                    // cycle.
                    MyApplication.sendDeviceLog(2,MyApplication.getInstance().findSelectLog());
                    // Each cycle starts again from the first ad.
                    nextPosition = 0;
                    // size > AD_DELIVERY_COUNT - 1 is the same as size >= AD_DELIVERY_COUNT. With
                    // the default of 15, fifteen stored ads start playback now, while ten stored
                    // ads wait 15 s for message 4, which then calls showBanner for a bound device.
                    if(all.size()>AD_DELIVERY_COUNT-1) {
                        showBanner();
                    }else{
                        handler.sendEmptyMessageDelayed(4, 15*1000);
                    }
                }
            }

        }else{
            // Unbound devices get the unbound background for the current screen style, and the
            // shown code is cleared.
            rl_main.setBackgroundResource("1".equals(screenStyle)?R.mipmap.icon_bg_shu:R.mipmap.icon_bg);
            ll_bg.setVisibility(View.VISIBLE);
            tv_show_code.setText("");
            Log.e("--ddk---findAll>", "initBanner," + "size=");
             handler.sendEmptyMessageDelayed(1,INIT_BANNER_TIME);
        }
    }

    /**
     * Counts one play of an ad. If a record for its planId exists, countAdd increments it;
     * otherwise a new record for today's date starts at 1. These records are what sendLog later
     * uploads.
     */
    private void count(ADInfo adInfo){
        boolean isSaved = MyApplication.getInstance().getRecordByPlanId(adInfo.getPlanId());
        if(isSaved){
            MyApplication.getInstance().countAdd(adInfo);
        }else{
            ADPlayRecord adLog = new ADPlayRecord();
            adLog.setPlanId(adInfo.getPlanId());
            adLog.setDeviceCode(MyApplication.getInstance().CODE);
            adLog.setDeliveryDate(Tools.getDate());
            adLog.setDeliveryTimes(1);
            MyApplication.getInstance().saveADRecord(adLog);
        }
    }

    //banner轮播显示
    private int nextPosition = 0;
    /**
     * Whether the current block is a single video (creativeType 1) or a run of images
     * (creativeType 0); the item at nextPosition decides.
     */
    private  boolean isMovie = true;
    /**
     * Plays one block and schedules the next. Example: all = [img A 5000, img B 5000, video C
     * 30000, img D 5000]. First call: A and B slide for 10000 ms, nextPosition becomes 2 and
     * message 4 follows. Second call: C plays, nextPosition becomes 3, and message 4 comes after
     * 30000 ms. Third call: D shows; it is last, so nextPosition becomes 0 and message 1 reloads
     * the list through initBanner.
     */
    private void showBanner() {

        List<BannerPage> listAddress = new ArrayList<BannerPage>();
        // Sum of the play times in the block, used directly as the handler delay in milliseconds
        // before the next block.
        long during_time = 0;
        Log.e("--ddk---nextPosition>",nextPosition+"");
        // A position equal to the list size is read as 0 when choosing the block type.
        isMovie = all.get(nextPosition==all.size()?0:nextPosition).getCreativeType()==1;
        for (int i = nextPosition; i < all.size(); i++) {
            ADInfo adInfo = all.get(i);
            if(isMovie){
                if(adInfo.getCreativeType()==1){
                    BannerPage bannerPage = new BannerPage(adInfo.getLocal_url());
                    listAddress.add(bannerPage);

                    during_time = during_time+adInfo.getPlay_time();
                    // After a video, the next block starts at the following item, or wraps to 0
                    // after the last one.
                    nextPosition = i==all.size()-1?0:i+1;
                    // Plays are counted only inside the start_time to end_time window, and never
                    // for ads whose hasIncome is 2.
                    if(Tools.belongCalendar(start_time, end_time)) {
                        if(adInfo.getHasIncome() != 2){
                            count(adInfo);
                        }
                    }
                }else{
                    nextPosition = i;
                }
                // The video branch stops after the first item it examines, so a video block never
                // holds more than one ad.
                break;
            }else{
                if(adInfo.getCreativeType()==0){
                    BannerPage bannerPage = new BannerPage(adInfo.getLocal_url(),(int)adInfo.getPlay_time());
                    Log.e("--ddk---bannerPage>",(int)adInfo.getPlay_time()+"---planid="+adInfo.getPlanId());
                    listAddress.add(bannerPage);

                    during_time = during_time+(int)adInfo.getPlay_time();
                    // Reaching the last image wraps the position to 0, which makes the timer below
                    // post message 1 and rebuild the list instead of posting message 4.
                    if(i==all.size()-1) {
                        nextPosition = 0;
                    }

                    if(Tools.belongCalendar(start_time,end_time)) {
                        if(adInfo.getHasIncome() != 2){
                            count(adInfo);
                        }
                    }
                }else{
                    // The first video met ends the image block and becomes the start of the next
                    // block.
                    nextPosition = i;
                    break;
                }
            }
        }

        if(isMovie){
            playVideo(listAddress.get(0).url);
            vv_ad.setVisibility(View.VISIBLE);
            ll_banner.setVisibility(View.GONE);
            // Position 0 means the list is finished, so message 1 reloads the ads through
            // initBanner; otherwise message 4 continues with the next block.
            if(nextPosition == 0){
                handler.sendEmptyMessageDelayed(1,during_time);
            }else{
                handler.sendEmptyMessageDelayed(4,during_time);
            }
        }else{
            ll_banner.setVisibility(View.VISIBLE);
            //定义一个布局
            View view = View.inflate(this, R.layout.main_banner, null);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Banner banner = view.findViewById(R.id.bannermul);

            // A new banner view is added for each image block; the message posted below carries
            // the Banner, so the handler can destroy it and clear ll_banner before the next block.
            ll_banner.addView(view);

            banner.setSlide(true);
            banner.setDataPlay(listAddress,0);
            // Message 9 hides the video view 1500 ms after the image banner is added, rather than
            // at once.
            handler.sendEmptyMessageDelayed(9,1500);
            // The Banner travels as msg.obj so cases 1 and 4 can destroy it and remove its view.
            // Video blocks post empty messages because they add nothing to ll_banner.
            Message msg = handler.obtainMessage();
            msg.obj = banner;
            if(nextPosition == 0){
                msg.what = 1;
                handler.sendMessageDelayed(msg,during_time);
            }else{
                msg.what = 4;
                handler.sendMessageDelayed(msg,during_time);
            }
        }
    }

    /**
     * 播放视频广告
     * @param url
     */
    private void playVideo(String url) {
        File videoFile = new File(url);
        if (videoFile!=null){
            Log.e("--ddk---Video>","----"+url);
            // Plays the local file with a hidden MediaController, so no playback controls appear
            // over the ad.
            MediaController mediaController = new MediaController(this);
            mediaController.setVisibility(View.GONE);
            vv_ad.setMediaController(mediaController);
            vv_ad.setVideoPath(url);
            vv_ad.requestFocus();
            vv_ad.start();
            vv_ad.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The info listener reports the start of video rendering as handled and leaves
                    // every other info event unhandled.
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                return true;
                            }
                            return false;
                        }
                    });
                }
            });
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own. Playback is stopped, and the next block still comes from the timer that
            // showBanner already posted.
            vv_ad.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    vv_ad.stopPlayback();
                    return true;
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so AUDIO_SERVICE is looked up on the application context, and the
        // AudioManager used by video playback then holds the application rather than this
        // activity. Every other service still comes from the normal activity context.
        super.attachBaseContext(new ContextWrapper(newBase) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name))
                    return getApplicationContext().getSystemService(name);
                return super.getSystemService(name);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all callbacks and messages stops the self-re-posting timers, which would
        // otherwise keep being delivered after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // Pairs with the registration of the Home key receiver in onCreate.
        unregisterReceiver(homeReceiver);
    }

    /**
     * Dispatches the message codes that act as timers: 1 rebuilds the playlist, 2 fetches plans, 3
     * cleans up expired plans, 4 plays the next block, 5 and 7 send the download and clear notices
     * for the planId in obj, 6 uploads logs, 8 sends a heartbeat, 9 hides the video view, 11 polls
     * the download status, 12 clears it, 13 checks the network again and 14 retries getConfig. The
     * handler is also passed to DownImageUtil and to the MyApplication delete methods.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if(msg.obj != null){
                        Banner banner = (Banner) msg.obj;
                        banner.destroy();
                        ll_banner.removeAllViews();
                    }
                    initBanner();
                    break;
                case 2:
                    getImageList();
                    break;
                case 3:
                    getDeleteList();
                    break;
                case 4:
                    if(msg.obj != null){
                        Banner banner = (Banner) msg.obj;
                        banner.destroy();
                        ll_banner.removeAllViews();
                    }
                    // An unbound device, for example after a heartbeat changed isBind, goes back
                    // through initBanner instead of continuing playback.
                    if ("1".equals(isBind)) {
                        showBanner();
                    } else {
                        initBanner();
                    }
                    break;
                case 5:
                    downloaded_notice(5,(String)msg.obj);
                    break;
                case 6:
                    sendLog();
                    break;
                case 7:
                    downloaded_notice(7,(String)msg.obj);
                    // After the clear notice, the local play record for that planId is removed as
                    // well.
                    MyApplication.getInstance().deleteRecord((String)msg.obj);
                    break;
                case 8:
                    sendHeartbeat();
                    break;
                case 9:
                    vv_ad.setVisibility(View.GONE);
                    break;
                case 11:
                    getDownloadStatus();
                    break;
                case 12:
                    deleteDownloadStatus();
                    break;
                case 13:
                    checkNetWork();
                    break;
                case 14:
                    getConfig();
                    break;
            }
        }
    };

    /**
     * Plan list from the last getImageList response, shared with downImgList, which hands it to
     * DownImageUtil.
     */
    List<HashMap<String,Object>> adPlanList = new ArrayList<>();
    /**
     * 获取广告信息
     **/
    public void getImageList() {
        // Cleared before the request, so a new fetch never appends to entries left from an earlier
        // one.
        adPlanList.clear();
        try {
            FastHttp.ajax(Constant.GET_AD_PLAN, "", new AjaxCallBack() {
                @Override
                public void callBack(ResponseEntity status) {
                    switch (status.getStatus()) {
                        case ResponseEntity.SUCCESS:
                            HashMap<String, Object> http_data = JsonUtil.parseJsonFinal(status.getContentAsString(), MainActivity.this);
                            // Concatenating with "" turns a missing message into the string
                            // "null", which falls into the retry branch.
                            String message = "" + http_data.get("message");
                            if ("success".equals(message)) {
                                Log.e("--ddk--getImgList->", "" + http_data.get("data").toString());
                                HashMap<String, Object> data = (HashMap<String, Object>) http_data.get("data");
                                List<HashMap<String, Object>> extraAdPlanList = (ArrayList<HashMap<String, Object>>) data.get("extraAdPlanList");
                                // Extra plans are handed to MyApplication only when the list is
                                // not empty.
                                if(extraAdPlanList.size()>0){
                                    MyApplication.getInstance().updateExtraAdPlan(extraAdPlanList);
                                }
                                List<HashMap<String, Object>> adPlanList = (ArrayList<HashMap<String, Object>>) data.get("adPlanList");
                                MainActivity.this.adPlanList.addAll(adPlanList);
                                // An empty plan list just schedules the next fetch after
                                // GET_FILE_TIME.
                                if(MainActivity.this.adPlanList.size() == 0){
                                    handler.sendEmptyMessageDelayed(2, GET_FILE_TIME);
                                }else{
                                    // The download status is checked only if at least one planId
                                    // is not stored locally. For plans 3, 5 and 8 with 3 and 5
                                    // stored, has_plan becomes true because of 8. If every plan is
                                    // stored, the fetch is simply repeated after GET_FILE_TIME.
                                    boolean has_plan = false;
                                    for(int i=0;i<MainActivity.this.adPlanList.size();i++){
                                        HashMap<String, Object> img = MainActivity.this.adPlanList.get(i);
                                        boolean is_has = MyApplication.getInstance().findByPlanID(Integer.parseInt(img.get("planId")+""));
                                        if(!is_has) {
                                            has_plan = true;
                                            break;
                                        }
                                    }
                                    if(has_plan){
                                        getDownloadStatus();
                                    } else {
                                        handler.sendEmptyMessageDelayed(2, GET_FILE_TIME);
                                    }
                                }
                            }else{
                                handler.sendEmptyMessageDelayed(2, GET_FILE_TIME);
                            }
                            break;
                        // Any failed transport status retries after GET_FILE_TIME.
                        default:
                            handler.sendEmptyMessageDelayed(2, GET_FILE_TIME);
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
            MyApplication.sendDeviceLog(0,"getImageList->"+e.toString());
            handler.sendEmptyMessageDelayed(2, GET_FILE_TIME);
        }
    }

    /**
     * 下载广告
     * */
    private void downImgList() {
        // Asks for external storage read and write permission with request code 1.
        // onRequestPermissionsResult forwards the answer to XPermissionUtils, which calls one of
        // these listeners. Only on a grant does DownImageUtil receive the plan list and the
        // handler.
        XPermissionUtils.requestPermissions(MainActivity.this, 1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new XPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                try {
                    mDownImageUtil.onDownLoad(adPlanList,handler);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPermissionDenied() {
                // Nothing is re-posted from this branch.
                Toast.makeText(MainActivity.this, "请打开权限！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取下载广告状态
     */
    private void getDownloadStatus() {
        // Polls the server before downloading. Status "0" polls again after DOWNLOAD_STATUS_TIME,
        // and any other value starts downImgList. Failed requests and non-success messages also
        // poll again.
        try {
            FastHttp.ajax(Constant.DOWNLOAD_STATUS_GET, "", new AjaxCallBack() {
                @Override
                public void callBack(ResponseEntity status) {
                    switch (status.getStatus()) {
                        case ResponseEntity.SUCCESS:
                            HashMap<String, Object> http_data = JsonUtil.parseJsonFinal(status.getContentAsString(), MainActivity.this);
                            String message = "" + http_data.get("message");
                            if ("success".equals(message)) {
                                Log.e("--ddk--getDownStatus->", "" + http_data.get("data").toString());
                                HashMap<String, Object> data = (HashMap<String, Object>) http_data.get("data");
                                String downloadStatus = data.get("status")+"";
                                if("0".equals(downloadStatus)){
                                    handler.sendEmptyMessageDelayed(11, DOWNLOAD_STATUS_TIME);
                                }else{
                                    downImgList();
                                }
                            }else{
                                handler.sendEmptyMessageDelayed(11, DOWNLOAD_STATUS_TIME);
                            }
                            break;
                        default:
                            handler.sendEmptyMessageDelayed(11, DOWNLOAD_STATUS_TIME);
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
            MyApplication.sendDeviceLog(0,"getDownloadStatus->"+e.toString());
            handler.sendEmptyMessageDelayed(11, DOWNLOAD_STATUS_TIME);
        }
    }

    /***
     * 删除广告状态
     * **/
    private void deleteDownloadStatus() {
        // Runs through message 12; the reply only produces a log line.
        try {
            FastHttp.ajax(Constant.DOWNLOAD_STATUS_DELETE, "", new AjaxCallBack() {
                @Override
                public void callBack(ResponseEntity status) {
                    switch (status.getStatus()) {
                        case ResponseEntity.SUCCESS:
                            HashMap<String, Object> http_data = JsonUtil.parseJsonFinal(status.getContentAsString(), MainActivity.this);
                            String message = "" + http_data.get("message");
                            if ("success".equals(message)) {
                                Log.e("--ddk--delDownStatus->", "success");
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
            MyApplication.sendDeviceLog(0,"deleteDownloadStatus->"+e.toString());
        }
        // Posted right after the request starts, not from its callback, so the next plan fetch is
        // scheduled after GET_FILE_TIME even if the request fails.
        handler.sendEmptyMessageDelayed(2, GET_FILE_TIME);
    }

    /**
     * 获取失效广告
     */
    private void getDeleteList() {
        // Local cleanup through deleteAllSource runs first, without waiting for the server's
        // answer. The method re-arms itself after DELETE_FILE_TIME whatever the outcome.
        MyApplication.getInstance().deleteAllSource(handler);
        try {
            FastHttp.ajax(Constant.GET_COMPLETED, "", new AjaxCallBack() {
                @Override
                public void callBack(ResponseEntity status) {
                    switch (status.getStatus()) {
                        case ResponseEntity.SUCCESS:
                            HashMap<String, Object> http_data = JsonUtil.parseJsonFinal(status.getContentAsString(), MainActivity.this);
                            String message = "" + http_data.get("message");
                            if ("success".equals(message)) {
                                Log.e("--ddk--getDeleteList->", "" + http_data.get("data").toString());
                                HashMap<String, Object> data = (HashMap<String, Object>) http_data.get("data");
                                List<HashMap<String, Object>> adPlanList = (ArrayList<HashMap<String, Object>>) data.get("adPlanList");
                                deleteList(adPlanList);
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
            MyApplication.sendDeviceLog(0,"getDeleteList->"+e.toString());
        }
        handler.sendEmptyMessageDelayed(3, DELETE_FILE_TIME);
    }

    /**
     * Deletes the local source of each listed plan. A planId of "-999" anywhere in the list also
     * deletes every stored ad. For [12, -999], plan 12 is deleted, the -999 entry is passed to
     * deleteSource too, and then every ADInfo from findAll is deleted one by one.
     */
    private void deleteList(List<HashMap<String, Object>> adPlanList) {
        boolean has_nine = false;
        for (int i = 0; i < adPlanList.size(); i++) {
            HashMap<String, Object> delete = adPlanList.get(i);
            if("-999".equals(delete.get("planId")+"")){
                has_nine = true;
            }
           MyApplication.getInstance().deleteSource(delete,handler);
        }
        if(has_nine){
            // This local list shadows the field all, which showBanner keeps using until initBanner
            // refills it.
            List<ADInfo> all = MyApplication.getInstance().findAll();
            for(int j=0;j<all.size();j++){
                ADInfo adInfo = all.get(j);
                MyApplication.getInstance().deleteSource(adInfo,handler);
            }
        }
    }

    //    发送播放记录，成功后减去已发送的本地计数
    public void sendLog(){
        // belongCalendar1 receives SEND_LOG_TIME along with the window, so that interval takes
        // part in deciding whether an upload happens; outside the window only a log line is
        // written.
        if(Tools.belongCalendar1(start_time,end_time,SEND_LOG_TIME)){
            List<ADPlayRecord> allCountLog = MyApplication.getInstance().findAllCountLog();
            if(allCountLog != null && allCountLog.size()>0) {
                // The upload runs on a new thread because HttpUtil.getJsonData returns the
                // response body as a string before the check below; the calling thread only
                // re-arms the timer.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String json = HttpUtil.getJsonData(allCountLog, Constant.SEND_LOG);
                        // Any response containing "success" counts as accepted, and countReset
                        // then receives the same records that were sent.
                        if (json.contains("success")) {
                            MyApplication.getInstance().countReset(allCountLog);
                        }
                    Log.e("--ddk---belongCalendar>","true");
                    }
                }).start();
            }
        }else{
            Log.e("--ddk---belongCalendar>","false");
        }

        // Re-armed on every call, inside or outside the window, using the current SEND_LOG_TIME.
        handler.sendEmptyMessageDelayed(6, SEND_LOG_TIME);
    }

    /**
     * 下载完成(type 5)或清除完成通知
     */
    public void downloaded_notice(int type, final String planId) {
        // Type 5 selects the downloaded notice and any other value the cleared notice; the planId
        // goes as the only form parameter. Failures are logged and not retried.
        HashMap<String, String> parmas = new HashMap<String, String>();
        parmas.put("planId", planId);
        try {
            FastHttp.ajax(type == 5 ? Constant.DOWNLOADED_NOTICE : Constant.CLEARED_NOTICE, "", parmas, new AjaxCallBack() {
                @Override
                public void callBack(ResponseEntity status) {
                    switch (status.getStatus()) {
                        case ResponseEntity.SUCCESS:
                            HashMap<String, Object> http_data = JsonUtil.parseJsonFinal(status.getContentAsString(), MainActivity.this);
                            String message = "" + http_data.get("message");
                            if ("success".equals(message)) {
                                Log.e(type == 5 ? "--ddk--down-notice->" : "--ddk--cleared-notice->", "planId=" + planId);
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
            MyApplication.sendDeviceLog(0,"downloaded_notice->"+e.toString());
        }
    }

    /**
     * 发送心跳请求
     */
    public void sendHeartbeat() {
        // Each reply can change binding, screen style and media level, and can force a restart.
        try {
            FastHttp.ajax(Constant.SEND_HEARTBEAT, "", new AjaxCallBack() {
                @Override
                public void callBack(ResponseEntity status) {
                    switch (status.getStatus()) {
                        case ResponseEntity.SUCCESS:
                            HashMap<String, Object> http_data = JsonUtil.parseJsonFinal(status.getContentAsString(), MainActivity.this);
                            String message = "" + http_data.get("message");
                            if ("success".equals(message)) {
                                Log.e("--ddk--heartbeat->", "" + http_data.get("data").toString());
                                HashMap<String, Object> data = (HashMap<String, Object>) http_data.get("data");
                                HashMap<String, Object> deviceInfo = (HashMap<String, Object>) data.get("deviceInfo");
                                // Each field is applied only when Tools.isNull reports its string
                                // form as non-empty.
                                if(!Tools.isNull(deviceInfo.get("screenStyle")+"")){
                                   screenStyle = deviceInfo.get("screenStyle")+"";
                                }
                                if(!Tools.isNull(deviceInfo.get("isBind")+"")){
                                    isBind = deviceInfo.get("isBind")+"";
                                }
                                // needReboot "1" starts WelcomeActivity in a new, cleared task and
                                // then kills this process, so the app restarts from that screen
                                // and nothing after this point runs.
                                if(!Tools.isNull(deviceInfo.get("needReboot")+"")){
                                    String needReboot = deviceInfo.get("needReboot")+"";//1重启
                                    if("1".equals(needReboot)){
                                        Intent intent = new Intent();
                                        intent.setClass(MainActivity.this,WelcomeActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        MainActivity.this.startActivity(intent);
                                        Log.e("--ddk---killProcess>", "4444444444444444444444444444444444444");
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                }
                                if(!Tools.isNull(deviceInfo.get("mediaLevelId")+"")){
                                    String media_level_id = deviceInfo.get("mediaLevelId")+"";
                                    PreferenceUtil.getInstance(MainActivity.this).setStringValue("mediaLevelId",media_level_id);
                                }
                                // The background and code display switch immediately; playback
                                // follows at the next message 1 or 4, where initBanner or the
                                // isBind check in case 4 reads the new value.
                                if("1".equals(isBind) ){//绑定
                                    rl_main.setBackgroundResource(getAreaBg());
                                    ll_bg.setVisibility(View.GONE);
                                    tv_show_code.setText(Tools.toNull(SaveDeviceMessageInfo.readDeviceId(MainActivity.this)));
                                }else{//解绑
                                    rl_main.setBackgroundResource("1".equals(screenStyle)?R.mipmap.icon_bg_shu:R.mipmap.icon_bg);
                                    ll_bg.setVisibility(View.VISIBLE);
                                    tv_show_code.setText("");
                                    vv_ad.setVisibility(View.GONE);
                                    if(ll_banner.getChildCount()>0){
                                        Banner banner = (Banner) ll_banner.getChildAt(0);
                                        banner.destroy();
                                    }
                                    ll_banner.setVisibility(View.GONE);
                                }
                                // Saved in the screenStyle,isBind form that onCreate splits on the
                                // next start.
                                SaveDeviceMessageInfo.saveBind(screenStyle+","+isBind,MainActivity.this);
                                Log.e("--ddk--heartbeat->", "" + screenStyle+"--"+isBind);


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
            MyApplication.sendDeviceLog(0,"sendHeartbeat->"+e.toString());
        }
        // Posted right after the request starts, so the heartbeat period counts from the start of
        // the request and continues even if this request throws.
        handler.sendEmptyMessageDelayed(8, SEND_HEARTBEAT);
    }

    /**
     * 获取设备唯一码
     */
    private void getCode() {
        // Registers the device. It sends an owner flag ("0" when Build.BRAND is "MStar", otherwise
        // "1"), the app version, Build fields and the saved device id. A failed transport status
        // calls getCode again at once, with no delay.
        HashMap<String, String> parmas = new HashMap<String, String>();
        parmas.put("owner", "MStar".equals(Build.BRAND) ? "0" : "1");
        parmas.put("appVersion", MyApplication.getInstance().getVersionName());
        parmas.put("deviceOs", "Android_" + Build.VERSION.RELEASE);
        parmas.put("manufacturer",Build.MANUFACTURER);
        parmas.put("brand",Build.BRAND);
        parmas.put("board",Build.BOARD);
        parmas.put("deviceName",Build.DEVICE);
        parmas.put("model",Build.MODEL);
        parmas.put("display",Build.DISPLAY);
        parmas.put("product",Build.PRODUCT);
        parmas.put("fingerprint",Build.FINGERPRINT);
        parmas.put("cpuAbi",Build.CPU_ABI);
        parmas.put("cpuAbi2",Build.CPU_ABI2);
        parmas.put("versionId",Build.ID);
        parmas.put("serial",Build.SERIAL);
        String deviceId = SaveDeviceMessageInfo.readDeviceId(this);
        parmas.put("deviceCode", deviceId);
        parmas.put("tags",Build.TAGS);
        try {
            FastHttp.ajax(Constant.GET_CODE, "", parmas, new AjaxCallBack() {
                @Override
                public void callBack(ResponseEntity status) {
                    switch (status.getStatus()) {
                        case ResponseEntity.SUCCESS:
                            String json = status.getContentAsString();
                            HashMap<String, Object> http_data = JsonUtil.parseJsonFinal(json, MainActivity.this);
                            String message = "" + http_data.get("message");
                            // ONLYGETCODE lets this branch run once per activity; a success reply
                            // to any later call changes nothing.
                            if ("success".equals(message) && ONLYGETCODE) {
                                ONLYGETCODE = false;
                                Log.e("--ddk--getCode->", "" + http_data.get("data").toString());
                                HashMap<String, Object> data = (HashMap<String, Object>) http_data.get("data");
                                HashMap<String, Object> appInfo = (HashMap<String, Object>) data.get("appInfo");
                                MyApplication.getInstance().CODE = appInfo.get("deviceCode")+"";
                                SaveDeviceMessageInfo.saveDeviceId(MyApplication.getInstance().CODE,MainActivity.this);
                                tv_code.setText(MyApplication.getInstance().CODE);
                                // The heartbeat starts right away with the new code and then
                                // re-arms itself.
                                handler.sendEmptyMessageDelayed(8, 0);
                                // An update starts only when the server returns both version and
                                // installPackageUrl and the version differs from the running one;
                                // matching versions go straight to getConfig. In the update path,
                                // getConfig runs only if the download fails or install permission
                                // stays denied after the alert.
                                if(appInfo.get("version") != null &&appInfo.get("installPackageUrl") != null &&  !MyApplication.getInstance().getVersionName().equals(appInfo.get("version")+"")){
                                    boolean isGrantSDCardReadPermission = PermissionUtils.isGrantSDCardReadPermission(MainActivity.this);
                                    // The read permission request does not block: the update
                                    // download starts right after asking.
                                    if(!isGrantSDCardReadPermission){
                                        PermissionUtils.requestSDCardReadPermission(MainActivity.this,100);
                                    }
                                    updateApp(MainActivity.this,appInfo.get("installPackageUrl")+"");
                                }else {
                                    getConfig();
                                }
                            }
                            break;
                        default:
                            getCode();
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
            MyApplication.sendDeviceLog(0,"getCode->"+e.toString());
        }
    }

    /**
     * 获取配置信息
     **/
    private void getConfig(){
        // Loads server settings into this activity and MyApplication, then posts message 2 to
        // start the first plan fetch. New intervals take effect at each job's next re-arm, because
        // messages already queued keep their old delays. A failed transport status retries through
        // message 14 after 500 ms; a non-success message shows a toast and stops there.
        try {
            FastHttp.ajax(Constant.GET_CONFIG, "", new AjaxCallBack() {
                @Override
                public void callBack(ResponseEntity status) {
                    switch (status.getStatus()) {
                        case ResponseEntity.SUCCESS:
                            HashMap<String, Object> http_data = JsonUtil.parseJsonFinal(status.getContentAsString(), MainActivity.this);
                            String message = "" + http_data.get("message");
                            if ("success".equals(message)) {
                                Log.e("--ddk--getConfig->", "" + http_data.get("data").toString());
                                HashMap<String, Object> data = (HashMap<String, Object>) http_data.get("data");
                                HashMap<String, Object> configInfo = (HashMap<String, Object>) data.get("configInfo");
                                // adDeliveryCount is taken only when present and above 0, so 0 or
                                // a negative value keeps the previous threshold.
                                if(!Tools.isNull(configInfo.get("adDeliveryCount")+"") && Integer.parseInt(configInfo.get("adDeliveryCount")+"")>0) {
                                    AD_DELIVERY_COUNT = Integer.parseInt(configInfo.get("adDeliveryCount") + "");
                                    MyApplication.AD_DELIVERY_COUNT = AD_DELIVERY_COUNT;
                                }
                                // These values are used as handler delays, so they are treated as
                                // milliseconds.
                                GET_FILE_TIME = Long.parseLong(configInfo.get("getDeliveryPlanTime")+"");
                                DELETE_FILE_TIME = Long.parseLong(configInfo.get("getDeletePlanTime")+"");
                                SEND_LOG_TIME = Long.parseLong(configInfo.get("sendLogTime")+"");
                                SEND_HEARTBEAT = Long.parseLong(configInfo.get("sendHeartbeatTime")+"");
                                DOWNLOAD_STATUS_TIME = Long.parseLong(configInfo.get("getDownloadStatusTime")+"");
                                MyApplication.BasePicUrl = configInfo.get("creativeUrlPrefix")+"";
                                // recordLogStartTime and recordLogEndTime replace the window used
                                // by the play counting in showBanner and by sendLog.
                                start_time = configInfo.get("recordLogStartTime")+"";
                                end_time = configInfo.get("recordLogEndTime")+"";
                                MyApplication.appRunLogSwitchStatus = configInfo.get("appRunLogSwitchStatus")+"";

                                // Only this success path starts the plan fetch chain.
                                handler.sendEmptyMessageDelayed(2, 0);
                            }else{
                                Toast.makeText(MainActivity.this, http_data.get("msg")+"666",Toast.LENGTH_LONG).show();
                            }
                            break;
                        default:
                            Toast.makeText(MainActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
                            handler.sendEmptyMessageDelayed(14, 500);
                            break;
                    }
                }

                @Override
                public boolean stop() {
                    return false;
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            MyApplication.sendDeviceLog(0,"getConfig->"+e.toString());
        }
    }

    /**
     * 判断网络是否可用
     *
     * @param context
     * @return
     */
    public boolean isNetworkAvalible(Context context) {
        // 获得网络状态管理器
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true as soon as any network in the list is CONNECTED; a missing manager or a
        // missing list gives false.
        if (connectivityManager == null) {
            return false;
        } else {
            // 建立网络数组
            NetworkInfo[] net_info = connectivityManager.getAllNetworkInfo();
            if (net_info != null) {
                for (int i = 0; i < net_info.length; i++) {
                    // 判断获得的网络状态是否是处于连接状态
                    if (net_info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to XPermissionUtils is what lets the listener in downImgList receive the
        // storage permission answer.
        XPermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Kept as a field so onResume can reattach it while a download started by updateApp is still
     * running.
     */
    private InstallUtils.DownloadCallBack downloadCallBack;
    /**
     * Path of the finished APK, set in onComplete and reused by each install attempt.
     */
    private String apkDownloadPath;
    @Override
    protected void onResume() {
        super.onResume();
        //如果下载中，恢复进度弹窗
        if (InstallUtils.isDownloading()) {
            InstallUtils.setDownloadCallBack(downloadCallBack);
        }
    }
    /**
     * Shows a progress dialog that cannot be cancelled and downloads the APK from url to
     * Constant.APK_SAVE_PATH. On completion it checks install permission. If the permission is
     * missing, an alert offers the settings page, and closing the alert checks again and falls
     * back to getConfig when still denied. Choosing settings and still being denied finishes the
     * activity.
     */
    public void updateApp(Context context, String url){
        final Dialog dialog = new Dialog(this,R.style.dialog);
        View updateView = View.inflate(this, R.layout.dialog_show_pb, null);
        final TextView tv1 = updateView.findViewById(R.id.tv1);

        //设置显示状态的内容
        dialog.setCancelable(false);
        dialog.setContentView(updateView);

        //设置对话框内容的显示
        dialog.show();
        // The size is set after show(); dip2px turns the 220 by 130 dp into pixels.
        dialog.getWindow().setLayout(dip2px(this, 220), dip2px(this, 130));
        //下载回调
        downloadCallBack = new InstallUtils.DownloadCallBack() {
            @Override
            public void onStart() {
                tv1.setText("正在下载新版本，请稍后...0%");
            }

            @Override
            public void onComplete(String path) {
                apkDownloadPath = path;
                tv1.setText("正在下载新版本，请稍后...100%");
                dialog.dismiss();
                //检查是否拥有安装权限
                InstallUtils.checkInstallPermission(MainActivity.this, new InstallUtils.InstallPermissionCallBack() {
                    @Override
                    public void onGranted() {
                        //去安装APK
                        installApk(apkDownloadPath);
                    }

                    @Override
                    public void onDenied() {
                        //弹出弹框提醒用户
                        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle("温馨提示")
                                .setMessage("必须授权才能安装APK，请设置允许安装")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //打开设置页面
                                        InstallUtils.openInstallPermissionSetting(MainActivity.this, new InstallUtils.InstallPermissionCallBack() {
                                            @Override
                                            public void onGranted() {
                                                //去安装APK
                                                installApk(apkDownloadPath);
                                            }

                                            @Override
                                            public void onDenied() {
                                                //仍未授权则关闭页面
                                                MainActivity.this.finish();
                                            }
                                        });
                                    }
                                })
                                .create();
                        alertDialog.show();
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                //弹框消失判断是否拥有权限
                                InstallUtils.checkInstallPermission(MainActivity.this, new InstallUtils.InstallPermissionCallBack() {
                                    @Override
                                    public void onGranted() {
                                        //去安装APK
                                        installApk(apkDownloadPath);
                                    }

                                    @Override
                                    public void onDenied() {
                                        //仍未授权则不更新，继续获取配置
                                        getConfig();
                                    }
                                });
                            }
                        });


                    }
                });

            }

            @Override
            public void onLoading(long total, long current) {
                // Integer percent: 512 of 2048 bytes gives 51200 / 2048 = 25.
                int progress = (int) (current * 100 / total);
                tv1.setText("正在下载新版本，请稍后..." + progress + "%");
            }

            @Override
            public void onFail(Exception e) {
                // A failed download falls back to getConfig, so the player still starts with the
                // current version.
                tv1.setText("下载失败:" + e.toString());
                dialog.dismiss();
                getConfig();
            }

            @Override
            public void cancle() {
                // Cancelling only closes the dialog; no config load follows.
                tv1.setText("下载取消");
                dialog.dismiss();
            }
        };

        InstallUtils.with(this)
                //下载地址
                .setApkUrl(url)
                //下载保存的文件的完整路径+名字
                .setApkPath(Constant.APK_SAVE_PATH)
                //下载回调
                .setCallBack(downloadCallBack)
                .startDownload();
    }
    private void installApk(String path) {
        // Hands the APK to InstallUtils and shows a toast for the outcome reported to its
        // callback.
        InstallUtils.installAPK(MainActivity.this, path, new InstallUtils.InstallCallBack() {

            @Override
            public void onSuccess() {
                Toast.makeText(MainActivity.this, "正在安装程序", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onFail(Exception e) {
                Toast.makeText(MainActivity.this, "安装失败:" + e.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }



    public static int dip2px(Context context, float dp) {
        // Converts dp to pixels for the screen density. Adding 0.5 before the cast rounds to the
        // nearest pixel: 220 dp at density 1.33 gives 292.6 + 0.5 = 293.1, so 293 instead of the
        // truncated 292.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
