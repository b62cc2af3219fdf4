package com.fenranex.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.dao.ADInfo;
import com.fenranex.carousel.download.DownFileUtils;
import com.fenranex.carousel.utils.SaveDeviceMessageInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

/**
 * The cycle against the stand-in ad server: code, settings, heartbeat, plan sync and downloads.
 */
public class CycleTest extends AppTestBase {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void registersTheScreenAndShowsTheStoredCodeAfterARestart() throws Exception {
        setting("isBind", "0");
        MainActivity main = launch().get();
        run(0);
        String code = text(main, R.id.tv_code);
        assertTrue(serverLog().contains("code: new appVersion=1.0 -> " + code));
        assertTrue(serverLog().contains("heartbeat") && serverLog().contains("settings"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_bg).getVisibility());

        restartApp();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(code, text(again, R.id.tv_code));
        assertEquals("0,0", SaveDeviceMessageInfo.readBind(again));
        run(0);
        assertTrue(serverLog().contains("code: kept appVersion=1.0 -> " + code));
    }

    @Test
    public void takesSettingsThenSyncsAndDownloadsThePlans() throws Exception {
        grantStorage();
        ShadowMediaMetadataRetriever.addMetadata(DownFileUtils.getImagesDir(app, "Fenranex") + "clip.mp4",
                MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        launch();
        runUntil(() -> serverLog().contains("download status cleared"), 30000);
        assertEquals("http://ad-files.example/creative/", MyApplication.BasePicUrl);
        assertEquals(4, MyApplication.ADD_ELIVERY_COUNT);
        assertEquals("1", MyApplication.appRunLogSwitchStatus);
        for (int planId : new int[]{101, 102, 103, 50000001}) {
            ADInfo ad = stored(planId);
            assertEquals(ADInfo.FILE_STATUS_DOWNLOAD, ad.getStatus());
            assertTrue(new File(ad.getLocal_url()).isFile());
            assertEquals(planId == 103 ? 8000 : 4000, ad.getPlay_time());
            assertTrue(serverLog().contains("downloaded notice: plan " + planId));
        }
        assertTrue(serverLog().contains("download status cleared"));

        run(60000);
        assertTrue(serverLog().contains("plan sync: 0 to download, 4 downloaded"));
        assertEquals(1, serverLog().split("file /creative/red.png").length - 1);
    }
}
