/*
 * Checks what MainActivity shows as its simulated clock is advanced: the background resource on
 * rl_main, whether ll_bg, ll_banner and vv_ad are visible, which creative is playing, and which
 * play rows end up stored. Each test seeds server settings and stored ads, launches the activity,
 * waits until it has bound, then steps time with run or runUntil and reads the views. The three
 * static helpers turn view state into plain values that the assertions can compare.
 */
package com.fenranex.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.dao.ADPlayRecord;
import com.fenranex.carousel.utils.PreferenceUtil;
import com.fenranex.carousel.utils.SaveDeviceMessageInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;
import java.util.Map;

/**
 * What the screen shows: the heartbeat's backgrounds, the carousel and its play counts.
 */
public class ScreenTest extends AppTestBase {

    private static int background(MainActivity main) {
        // Compares backgrounds by the resource id Robolectric recorded when the drawable was
        // created, not by pixels.
        return shadowOf(main.findViewById(R.id.rl_main).getBackground()).getCreatedFromResId();
    }

    private static int shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    private static String video(MainActivity main) {
        // Gives null whenever vv_ad is not VISIBLE, even if it still holds a path, so
        // assertNull(video(main)) means no video is on screen.
        return shown(main, R.id.vv_ad) == View.VISIBLE ? shadowOf((android.widget.VideoView) main.findViewById(R.id.vv_ad)).getVideoPath() : null;
    }

    @Test
    public void heartbeatSwitchesTheBackgroundStoresTheLevelAndRestartsOnRequest() throws Exception {
        // screenStyle 1 and mediaLevelId 7 are in place before the first heartbeat; the test
        // expects the icon_huzhou_ad_shu background and the level saved under the mediaLevelId
        // preference.
        setting("screenStyle", "1");
        setting("mediaLevelId", "7");
        plans();
        MainActivity main = launch().get();
        // Text in tv_show_code shows that the first heartbeat answer has been applied; the views
        // are only read after that.
        waitFor(() -> ((TextView) main.findViewById(R.id.tv_show_code)).length() > 0);
        String code = ((TextView) main.findViewById(R.id.tv_code)).getText().toString();
        assertEquals(R.mipmap.icon_huzhou_ad_shu, background(main));
        assertEquals(View.GONE, shown(main, R.id.ll_bg));
        assertEquals(code, ((TextView) main.findViewById(R.id.tv_show_code)).getText().toString());
        assertEquals("7", PreferenceUtil.getInstance(main).getStringValue("mediaLevelId"));

        // With the device unbound and screenStyle empty, the next heartbeat should show ll_bg over
        // icon_bg_shu, clear the corner code and store the bind value "1,0".
        setting("isBind", "0");
        setting("screenStyle", "");
        // the first heartbeat went out before the settings, so the next comes 5 minutes later
        runUntil(() -> shown(main, R.id.ll_bg) == View.VISIBLE, 310000);
        // runUntil(..., 310000) allows the 300000 ms heartbeat interval plus 10 s of slack.
        assertEquals(R.mipmap.icon_bg_shu, background(main));
        assertEquals("", ((TextView) main.findViewById(R.id.tv_show_code)).getText().toString());
        assertEquals("1,0", SaveDeviceMessageInfo.readBind(main));

        // After needReboot is set, the app is expected within 30 s to start WelcomeActivity as a
        // new, cleared task and to kill its own process.
        setting("needReboot", "1");
        run(30000);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void playsImageRunsAndVideosInOrderAndLoops() throws Exception {
        plans();
        // The store arguments follow the pattern plan id, type (1 on the mp4), file, play time in
        // ms, and the income value (1 on plan 50000001).
        String red = store(101, 0, "red.png", 4000, 0).getLocal_url();
        String green = store(102, 0, "green.png", 3000, 0).getLocal_url();
        String clip = store(103, 1, "clip.mp4", 6000, 0).getLocal_url();
        String blue = store(50000001, 0, "blue.png", 4000, 1).getLocal_url();
        MainActivity main = launch().get();
        waitForBound(main);
        // No image shows right after binding; the first one appears within the next 10 s.
        assertNull(image(main));
        // Each creative stays up for its own play time: red at 10 s, green at 14 s, the clip at 17
        // s, blue at 23 s, and red again at 27 s.
        run(10000);
        assertEquals(red, image(main));
        run(4000);
        assertEquals(green, image(main));
        run(3000);
        assertEquals(clip, video(main));
        // The banner is hidden while the video plays.
        assertEquals(View.GONE, shown(main, R.id.ll_banner));
        run(6000);
        assertEquals(blue, image(main));
        run(4000);
        assertEquals(red, image(main));
        assertEquals(R.mipmap.icon_huzhou_ad, background(main));
    }

    @Test
    public void unbindingStopsTheCarousel() throws Exception {
        plans();
        store(101, 0, "red.png", 4000, 0);
        store(102, 1, "clip.mp4", 6000, 0);
        MainActivity main = launch().get();
        waitForBound(main);
        run(25000); // fewer ads than the delivery count: they start 15 s after the first check
        assertTrue(image(main).endsWith("red.png"));
        setting("isBind", "0");
        runUntil(() -> shown(main, R.id.ll_bg) == View.VISIBLE, 310000);
        // For 30 simulated seconds after unbinding, each one-second step must show no banner, no
        // video and the icon_bg background.
        for (int i = 0; i < 30; i++) {
            run(1000);
            assertEquals(View.GONE, shown(main, R.id.ll_banner));
            assertNull(video(main));
            assertEquals(R.mipmap.icon_bg, background(main));
        }
    }

    @Test
    public void countsEachPlayOncePerPlanAndDayButNotHasIncomeTwo() throws Exception {
        plans();
        store(101, 0, "red.png", 4000, 0);
        store(50000002, 0, "blue.png", 4000, 2);
        waitForBound(launch().get());
        run(25000 + 8000 + 15000); // plays at 25 s and 48 s
        Map<Integer, ADPlayRecord> records = new HashMap<>();
        for (ADPlayRecord record : MyApplication.getInstance().findAllCountLog()) {
            // put returns the earlier value for the same plan id, so a non-null result means a
            // plan has more than one row in the log.
            assertNull("one row a plan and day", records.put(record.getPlanId(), record));
        }
        // Red plays at 25 s and again at 48 s, and both plays are added to one row.
        assertEquals(2, records.get(101).getDeliveryTimes());
        // The hasIncome 2 ad gets no play row at all.
        assertNull(records.get(50000002));
    }
}
