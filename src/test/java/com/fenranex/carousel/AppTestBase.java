/*
 * Base for app-level Robolectric tests. Each test gets a temporary data folder copied from
 * stubs/server/data, an AdServer on a free port serving it, and the JVM's HTTP proxy pointed at
 * that server, so the app's plain-HTTP requests to remote hosts reach it. Helpers edit the
 * server's settings and plan list, start the app through the launcher, and move the main looper's
 * clock while giving worker threads real time to answer. Other helpers seed or read the ad table.
 * After each test the server stops and the library statics holding the old Application are
 * cleared.
 */
package com.fenranex.carousel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.dao.ADInfo;
import com.fenranex.carousel.dao.AdDao;
import com.fenranex.carousel.utils.PreferenceUtil;
import com.zy.bannermul.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xutils.db.DbManagerImpl;
import org.xutils.x;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * Runs the app against the stand-in ad server, on a copy of its shipped data, in the test's JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Deleted after each test, taking with it the data copy and every file that ad() copies next
     * to it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected Application app;
    protected File data;
    protected AdServer server;
    private final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    /**
     * Auto-flushing, so each line the server prints shows up in serverLog() at once.
     */
    protected final PrintStream serverOut = new PrintStream(serverLog, true);

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        data = folder.newFolder("data");
        // A relative path, resolved against the JVM's working directory.
        File shipped = new File("stubs/server/data");
        // files/ must exist before the copies into it below.
        new File(data, "files").mkdir();
        for (String name : new String[]{"settings.properties", "plans.csv", "files/red.png", "files/green.png",
                "files/blue.png", "files/clip.mp4"}) {
            Files.copy(new File(shipped, name).toPath(), new File(data, name).toPath());
        }
        // Port 0 lets the server pick a free port, which port() reads back for the proxy setting.
        server = new AdServer(data, 0, serverOut);
        // Sends HTTP through the server as a proxy, so host names used by the app need not
        // resolve.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
    }

    /** xUtils, Glide and PreferenceUtil keep the first Application in statics: clear them for the next test. */
    @After
    public void reset() throws Exception {
        server.stop();
        forgetStatics();
        // Puts back the two statics that the app and the tests change, so the next test starts
        // from the same values.
        MyApplication.AD_DELIVERY_COUNT = 15;
        MyApplication.appRunLogSwitchStatus = "0";
    }

    /** A restart of the app: its statics go, and a new start of MyApplication opens the same files. */
    protected void restartApp() throws Exception {
        forgetStatics();
        // Runs on the same Application object, so only what forgetStatics clears starts afresh;
        // files and databases stay where they were.
        app.onCreate();
    }

    protected static void forgetStatics() throws Exception {
        Field daoMap = DbManagerImpl.class.getDeclaredField("DAO_MAP");
        daoMap.setAccessible(true);
        // Closes every database xUtils keeps open in its static map, iterating a copy so changes
        // to the map during close cannot upset the loop.
        for (Object db : new ArrayList<>(((Map<?, ?>) daoMap.get(null)).values())) {
            ((DbManagerImpl) db).close();
        }
        // Clearing x.Ext.app lets the next xUtils setup take the current Application.
        setStatic(x.Ext.class, "app", null);
        setStatic(PreferenceUtil.class, "mPreferenceUtil", null);
        // Glide's singleton is dropped as well, so the next use builds one for the current
        // Application.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected void grantStorage() {
        // Granted at the shadow level, so checkSelfPermission reports both permissions as held
        // without any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void setting(String key, String value) throws IOException {
        // A null value removes the key. store rewrites the whole file, so earlier comments and key
        // order are lost.
        Properties settings = new Properties();
        File file = new File(data, "settings.properties");
        try (FileInputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        if (value == null) {
            settings.remove(key);
        } else {
            settings.setProperty(key, value);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
    }

    /** Rows of plans.csv: planId,creativeType,file,playTime,startHours,endHours,hasIncome,mediaLevelId,disabled */
    protected void plans(String... rows) throws IOException {
        // Replaces the file, so a call with no rows leaves the list empty. Example:
        // "101,0,red.png,4000,-1,720,0,4,0" is plan 101, an image, red.png, 4000 ms, start -1, end
        // 720 hours, no income, media level 4, not disabled.
        Files.write(new File(data, "plans.csv").toPath(), Arrays.asList(rows));
    }

    /** Starts the app from the launcher, as the device does. */
    protected ActivityController<MainActivity> launch() {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // WelcomeActivity's start of MainActivity is only recorded by the shadow, so MainActivity
        // is built here from that recorded Intent; setup takes it through create, start and
        // resume.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Moves the app's clock on, letting the worker threads answer as it goes. */
    protected void run(long millis) throws InterruptedException {
        // Example run(2500): each step idles twice, and the clock moves 1000 at t=0, 1000 at
        // t=1000 and 500 at t=2000, then the loop stops at t=3000, 2500 in all. run(0) only idles.
        for (long t = 0; t <= millis; t += 1000) {
            for (int i = 0; i < 2; i++) {
                // Real time for worker threads to finish and post to the main looper before idle
                // runs what they posted.
                Thread.sleep(15);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (t < millis) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, millis - t)));
            }
        }
    }

    /** Lets the worker threads answer, without moving the clock, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms each, about 10 s of real time, while the app's clock stays
        // put.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("not reached in 10 s", i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first answers are in: settings taken and the screen bound. */
    protected static void waitForBound(MainActivity main) throws InterruptedException {
        // 4 is the count the shipped settings give, unlike the 15 that reset restores, so reaching
        // it shows the settings answer has arrived.
        waitFor(() -> MyApplication.AD_DELIVERY_COUNT == 4 && ((TextView) main.findViewById(R.id.tv_show_code)).length() > 0);
    }

    /** The image file the Banner shows, or null when no Banner is up. */
    protected static String image(MainActivity main) {
        LinearLayout banner = main.findViewById(R.id.ll_banner);
        if (banner.getVisibility() != View.VISIBLE || banner.getChildCount() == 0) {
            return null;
        }
        // The Banner is ll_banner's first child, and its first child carries the file as content
        // description; a null description reads "null".
        return "" + ((Banner) banner.getChildAt(0)).getChildAt(0).getContentDescription();
    }

    /** Moves the clock on until the condition holds, or fails after the limit. */
    protected void runUntil(BooleanSupplier condition, long limit) throws InterruptedException {
        // The condition is checked before each 1 s step, so a limit of 5000 allows steps at 0 to
        // 4000, at most 5 s of clock.
        for (long t = 0; !condition.getAsBoolean(); t += 1000) {
            assertTrue("not reached in " + limit + " ms", t < limit);
            run(1000);
        }
    }

    protected ADInfo store(int planId, int creativeType, String file, long playTime, int hasIncome) throws IOException {
        return save(ad(planId, creativeType, file, playTime, hasIncome));
    }

    protected static ADInfo save(ADInfo ad) {
        // Writes straight into the ad table, skipping any sync or download.
        new AdDao(6).save(ad);
        return ad;
    }

    /** A downloaded ad playable now, as the download leaves it, with a copy of the shipped file. */
    protected ADInfo ad(int planId, int creativeType, String file, long playTime, int hasIncome) throws IOException {
        ADInfo ad = new ADInfo();
        ad.setPlanId(planId);
        ad.setCreativeType(creativeType);
        ad.setFile_name(file);
        ad.setPlay_time(playTime);
        ad.setHasIncome(hasIncome);
        ad.setMediaLevelId(4);
        // One hour either side of now, so the ad is current whenever the test runs.
        ad.setStartTime(System.currentTimeMillis() - 3600000);
        ad.setEndTime(System.currentTimeMillis() + 3600000);
        ad.setStatus(ADInfo.FILE_STATUS_DOWNLOAD);
        // The plan id prefix keeps two ads made from one shipped file apart, for example
        // 101-red.png and 104-red.png.
        File local = new File(folder.getRoot(), planId + "-" + file);
        Files.copy(new File(data, "files/" + file).toPath(), local.toPath());
        ad.setLocal_url(local.getAbsolutePath());
        return ad;
    }

    protected String serverLog() {
        return serverLog.toString();
    }

    protected ADInfo stored(int planId) {
        // Returns null when the plan is absent, which tests use to see that a plan was removed.
        for (ADInfo ad : MyApplication.getInstance().findAll()) {
            if (ad.getPlanId() == planId) {
                return ad;
            }
        }
        return null;
    }
}
