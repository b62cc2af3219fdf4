/*
 * Drives the whole app against the AdServer: device code registration and reuse, settings,
 * heartbeat, plan sync and downloads, the storage permission request, play-count and run-log
 * reports, and the removal of ads. Each test shapes the server through setting and plans, moves
 * the clock with run or runUntil, and then checks the server log lines, the stored ADInfo rows,
 * the files on disk and the views.
 */
package com.fenranex.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.dao.ADInfo;
import com.fenranex.carousel.dao.ADPlayRecord;
import com.fenranex.carousel.dao.AdDao;
import com.fenranex.carousel.dao.PlayRecordDao;
import com.fenranex.carousel.download.DownFileUtils;
import com.fenranex.carousel.download.DownLoadMovieService;
import com.fenranex.carousel.utils.SaveDeviceMessageInfo;
import com.fenranex.carousel.utils.Tools;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

/**
 * The cycle against the stand-in ad server: code, settings, heartbeat, plan sync and downloads.
 */
public class CycleTest extends AppTestBase {
    /**
     * Both storage permissions, as the activity's answer to request code 1 lists them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void registersTheScreenAndShowsTheStoredCodeAfterARestart() throws Exception {
        // Makes the server report the screen as unbound, so the stored bind string
        // (screenStyle,isBind) becomes "0,0".
        setting("isBind", "0");
        MainActivity main = launch().get();
        waitFor(() -> serverLog().contains("settings") && "0,0".equals(SaveDeviceMessageInfo.readBind(main)));
        String code = text(main, R.id.tv_code);
        // The server's log of the code it issued to a new device must match the code the screen
        // shows.
        assertTrue(serverLog().contains("code: new appVersion=1.0 -> " + code));
        assertTrue(serverLog().contains("heartbeat"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_bg).getVisibility());

        restartApp();
        // Built directly rather than through the launcher, after a restart, so the code shown can
        // only come from t_config.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(code, text(again, R.id.tv_code));
        assertEquals("0,0", SaveDeviceMessageInfo.readBind(again));
        // The server reports the same code as kept instead of issuing a new one.
        waitFor(() -> serverLog().contains("code: kept appVersion=1.0 -> " + code));
    }

    @Test
    public void takesSettingsThenSyncsAndDownloadsThePlans() throws Exception {
        grantStorage();
        // Robolectric's retriever answers only for registered paths, so the path where the video
        // download lands is given a duration of 8000 before the download runs.
        ShadowMediaMetadataRetriever.addMetadata(DownFileUtils.getImagesDir(app, "Fenranex") + "clip.mp4",
                MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        launch();
        // At most 30 s of clock; the server logs "download status cleared" once a download round
        // has ended.
        runUntil(() -> serverLog().contains("download status cleared"), 30000);
        assertEquals("http://ad-files.example/creative/", MyApplication.BasePicUrl);
        assertEquals(4, MyApplication.AD_DELIVERY_COUNT);
        assertEquals("1", MyApplication.appRunLogSwitchStatus);
        for (int planId : new int[]{101, 102, 103, 50000001}) {
            ADInfo ad = stored(planId);
            assertEquals(ADInfo.FILE_STATUS_DOWNLOAD, ad.getStatus());
            assertTrue(new File(ad.getLocal_url()).isFile());
            // Plan 103 is the video: its play time becomes the registered 8000, while the images
            // keep 4000 from the plan list.
            assertEquals(planId == 103 ? 8000 : 4000, ad.getPlay_time());
            assertTrue(serverLog().contains("downloaded notice: plan " + planId));
        }
        assertTrue(serverLog().contains("download status cleared"));

        // A further minute brings another sync, which finds all four plans downloaded, and plan
        // 101's downloaded notice has still been sent only once.
        run(60000);
        assertTrue(serverLog().contains("plan sync: 0 to download, 4 downloaded"));
        // Occurrences are counted as pieces minus one.
        assertEquals(1, serverLog().split("downloaded notice: plan 101").length - 1);
    }

    @Test
    public void retriesTheSettingsAfterAFailure() throws Exception {
        File settings = new File(data, "settings.properties");
        File away = new File(data, "away");
        // With the file gone, the settings request fails.
        assertTrue(settings.renameTo(away));
        launch();
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
        assertTrue(away.renameTo(settings));
        // Once the file is back, the app asks for the settings again without being relaunched.
        runUntil(() -> serverLog().contains("settings: {configInfo"), 5000);
    }

    @Test
    public void waitsForTheDownloadStatusAndEndsAFailedDownloadsTurn() throws Exception {
        grantStorage();
        // Status 0 holds the downloads back: for 20 s of clock no creative file is requested.
        setting("downloadStatus", "0");
        // Plan 104 names a file absent from the data, so its download fails; the round still ends,
        // because a failure also counts down.
        plans("101,0,red.png,4000,-1,720,0,4,0", "104,0,missing.png,4000,-1,720,0,4,0");
        launch();
        run(20000);
        assertFalse(serverLog().contains("file /creative"));
        setting("downloadStatus", "1");
        runUntil(() -> serverLog().contains("download status cleared"), 30000);
        assertTrue(serverLog().contains("downloaded notice: plan 101"));
        assertFalse(serverLog().contains("downloaded notice: plan 104"));
        // The failed download reaches the server through a run log naming plan 104.
        assertTrue(serverLog().contains("run log 1: planId=104==DownLoadImageService=="));
        assertEquals(ADInfo.FILE_STATUS_DOWNLOAD, stored(101).getStatus());
    }

    @Test
    public void aVideoDownloadThatStopsSendingFails() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        HttpServer stalling = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stalling.createContext("/", exchange -> {
            // Announces 100000 bytes but sends 1000, then waits on the latch, so only the
            // download's own timeout can end the read.
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try {
                done.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        stalling.start();
        String url = "http://127.0.0.1:" + stalling.getAddress().getPort() + "/clip.mp4";
        // The handler and callback are null, since only getFileFromServer is called.
        DownLoadMovieService service = new DownLoadMovieService(app, null, "103", url, null);
        try {
            // supplyAsync moves the blocking call off the test thread so get can bound it at 15 s;
            // a null result is the failure.
            assertNull(CompletableFuture.supplyAsync(() -> service.getFileFromServer(url)).get(15, TimeUnit.SECONDS));
        } finally {
            // Releases the waiting handler so the server can stop.
            done.countDown();
            stalling.stop(0);
        }
    }

    @Test
    public void disablesAndEnablesDownloadedPlansFromTheSync() throws Exception {
        grantStorage();
        plans("101,0,red.png,4000,-1,720,0,4,0");
        launch();
        runUntil(() -> serverLog().contains("download status cleared"), 30000);
        // A last field of 1 disables plan 101; after the next sync, within 70 s, its row is gone.
        plans("101,0,red.png,4000,-1,720,0,4,1");
        runUntil(() -> serverLog().contains("plan sync: 0 to download, 1 downloaded"), 70000);
        assertEquals(null, stored(101));
        // Enabled again, the plan is stored once more after the following sync, with disable
        // status 0.
        plans("101,0,red.png,4000,-1,720,0,4,0");
        run(60000);
        assertEquals(0, stored(101).getDisableStatus());
    }

    @Test
    public void asksForStorageAndDownloadsOnlyWhenGranted() throws Exception {
        plans("101,0,red.png,4000,-1,720,0,4,0");
        ActivityController<MainActivity> refused = launch();
        runUntil(() -> shadowOf(refused.get()).getLastRequestedPermission() != null, 10000);
        // The answer for code 1 denies both permissions; the toast follows, and 5 s later no
        // creative file has been requested.
        refused.get().onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("请打开权限！", ShadowToast.getTextOfLatestToast());
        run(5000);
        assertFalse(serverLog().contains("file /creative"));
        refused.pause().stop().destroy();

        // A new activity asks again with code 1, and granting both lets the download go ahead.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> shadowOf(granted).getLastRequestedPermission() != null, 10000);
        assertEquals(1, shadowOf(granted).getLastRequestedPermission().requestCode);
        grantStorage();
        granted.onRequestPermissionsResult(1, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        runUntil(() -> serverLog().contains("downloaded notice: plan 101"), 30000);
    }

    private static int plays(int planId) {
        int plays = 0;
        for (ADPlayRecord record : MyApplication.getInstance().findAllCountLog()) {
            // Sums deliveryTimes over every stored record for the plan.
            plays += record.getPlanId() == planId ? record.getDeliveryTimes() : 0;
        }
        return plays;
    }

    @Test
    public void reportsThePlayCountsAndResetsThemOnlyOnSuccess() throws Exception {
        // The plan list is empty; the two ads are seeded directly, so they play without any
        // download.
        plans();
        store(101, 0, "red.png", 4000, 0);
        store(102, 0, "green.png", 4000, 0);
        MainActivity main = launch().get();
        run(60000);
        int played = plays(101);
        assertTrue(played > 1);
        int port = server.port();
        server.stop();
        // With the server down the report fails, and the counts must stay as they were.
        main.sendLog();
        Thread.sleep(500);
        assertEquals(played, plays(101));
        // Same port, so the proxy setting still points at the new server.
        server = new AdServer(data, port, serverOut);
        // Up to 300 s of clock for the next scheduled report to get through.
        runUntil(() -> serverLog().contains("play log: [{\"planId\":101"), 300000);
        run(1000);
        // After a successful report the count starts over; at most one play fits in the extra
        // second.
        assertTrue(plays(101) <= 1);
    }

    @Test
    public void removesExpiredOtherLevelAndCompletedAdsWithTheirFilesAndRecords() throws Exception {
        grantStorage();
        plans("102,0,green.png,4000,-1,720,0,4,0");
        // Seeds an ad whose end passed a second ago, an ad with media level 9 instead of 4, and a
        // play record of 3 for plan 101.
        ADInfo expired = ad(101, 0, "red.png", 4000, 0);
        expired.setEndTime(System.currentTimeMillis() - 1000);
        save(expired);
        ADInfo otherLevel = ad(50000003, 0, "blue.png", 4000, 0);
        otherLevel.setMediaLevelId(9);
        save(otherLevel);
        ADPlayRecord record = new ADPlayRecord();
        record.setPlanId(101);
        record.setDeliveryDate(Tools.getDate());
        record.setDeliveryTimes(3);
        new PlayRecordDao(1).save(record);
        launch();
        runUntil(() -> serverLog().contains("downloaded notice: plan 102"), 30000);
        String downloaded = stored(102).getLocal_url();
        // With the list empty, downloaded plan 102 is no longer offered; cleanup may take up to
        // 310 s of clock to send its notice.
        plans();
        runUntil(() -> serverLog().contains("cleared notice: plan 102"), 310000);
        for (ADInfo ad : new ADInfo[]{expired, otherLevel}) {
            assertTrue(serverLog().contains("cleared notice: plan " + ad.getPlanId()));
            assertFalse(new File(ad.getLocal_url()).exists());
            assertEquals(null, new AdDao(6).findAd(ad.getPlanId()));
        }
        assertFalse(new File(downloaded).exists());
        // The expired plan's play record is deleted along with it.
        assertEquals(0, plays(101));

        // clearAll set to 1 removes every ad, including plan 104, which is seeded only after the
        // switch; the notice for -999 marks that round, and one more second lets 104's notice
        // arrive.
        setting("clearAll", "1");
        String kept = store(104, 0, "red.png", 4000, 0).getLocal_url();
        runUntil(() -> serverLog().contains("cleared notice: plan -999"), 130000);
        run(1000);
        assertTrue(serverLog().contains("cleared notice: plan 104"));
        assertFalse(new File(kept).exists());
    }

    @Test
    public void sendsTheRunLogOnlyWhenSwitchedOn() throws Exception {
        plans();
        store(101, 0, "red.png", 4000, 0);
        // Waiting until the app is bound ensures the settings have turned the run-log switch on
        // before playback.
        waitForBound(launch().get());
        run(10000);
        waitFor(() -> serverLog().contains("run log 2: 101-101"));
        MyApplication.appRunLogSwitchStatus = "0";
        // With the switch off by hand, sendDeviceLog sends nothing, so "off" never reaches the
        // server.
        MyApplication.sendDeviceLog(0, "off");
        run(1000);
        assertFalse(serverLog().contains("run log 0: off"));
    }
}
