package com.fenranex.carousel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.fenranex.carousel.AppTestBase;
import com.fenranex.carousel.download.DownLoadImageService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class UtilsTest extends AppTestBase {

    @Test
    public void toolsTreatNullTextAsEmptyAndCheckTheTimeWindows() {
        assertTrue(Tools.isNull(null));
        assertTrue(Tools.isNull(" "));
        assertTrue(Tools.isNull("null"));
        assertFalse(Tools.isNull("0"));
        assertEquals("", Tools.toNull(null + ""));
        assertEquals("7", Tools.toNull("7"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Tools.getDate());
        boolean lastSecond = new SimpleDateFormat("HH:mm:ss").format(new Date()).equals("23:59:59");
        assertTrue(Tools.belongCalendar("0:00:00", "23:59:59") || lastSecond);
        assertFalse(Tools.belongCalendar("0:00:00", "0:00:00"));
        assertFalse(Tools.belongCalendar1("0:00:00", "0:00:00", 0));
        assertTrue(Tools.belongCalendar1("0:00:00", "0:00:00", 86400000L));
        assertFalse(Tools.belongCalendar("8:00", "23:59:59"));
    }

    @Test
    public void preferencesKeepEachTypeWithItsDefault() {
        PreferenceUtil preferences = PreferenceUtil.getInstance(app);
        assertEquals("", preferences.getStringValue("mediaLevelId"));
        assertEquals(Integer.valueOf(-1), preferences.getIntegerValue("n"));
        preferences.setStringValue("mediaLevelId", "7");
        preferences.setObjectValue("n", 3);
        preferences.setObjectValue("on", true);
        preferences.setObjectValue("at", 5L);
        preferences.setObjectValue("other", 1.5);
        assertEquals("7", PreferenceUtil.getInstance(app).getValue("mediaLevelId"));
        assertEquals(Integer.valueOf(3), preferences.getIntegerValue("n"));
        assertTrue(preferences.getBooleanValue("on"));
        assertEquals(5L, preferences.getLongValue("at"));
        assertEquals(null, preferences.getValue("other", 1.5));
        assertFalse(preferences.getBooleanValue("other", false));
        preferences.remove("n");
        assertEquals(Integer.valueOf(-1), preferences.getIntegerValue("n"));
        preferences.clear();
        assertEquals("", preferences.getStringValue("mediaLevelId"));
    }

    @Test
    public void backgroundRunsAfterItsDelayUnlessRemoved() throws Exception {
        AtomicInteger ran = new AtomicInteger();
        Runnable kept = ran::incrementAndGet;
        Runnable removed = () -> ran.addAndGet(100);
        ThreadAndHandlerUtil.runOnBackGround(kept, 1000);
        ThreadAndHandlerUtil.runOnBackGround(removed, 1000);
        ThreadAndHandlerUtil.removeBackGround(removed);
        run(0);
        assertEquals(0, ran.get());
        run(1000);
        Thread.sleep(100);
        assertEquals(1, ran.get());
    }

    @Test
    public void downloadedNoticeReachesTheServerOrToastsItsFailure() throws Exception {
        DownLoadImageService service = new DownLoadImageService(app, new Handler(Looper.getMainLooper()), "7", "", null);
        service.downloaded_notice();
        runUntil(() -> serverLog().contains("downloaded notice: plan 7"), 5000);
        server.stop();
        service.downloaded_notice();
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
    }
}
