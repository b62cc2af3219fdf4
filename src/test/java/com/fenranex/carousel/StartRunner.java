/*
 * Runs the app end to end under Robolectric against a local AdServer and prints a timeline of the
 * screen. JVM-wide HTTP proxy properties send the app's requests to the server. WelcomeActivity
 * runs first, and its started intent is used to build MainActivity. The main looper is then driven
 * in 500 ms simulated steps for start.minutes, and a line is printed whenever describe's text
 * changes. describe reads the view tree and the stored ads. At the end the decor view is drawn to
 * target/start-screen.png and the server is stopped.
 */
package com.fenranex.carousel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenranex.carousel.application.MyApplication;
import com.fenranex.carousel.dao.ADInfo;
import com.fenranex.carousel.download.DownFileUtils;
import com.zy.bannermul.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import adserver.AdServer;

/**
 * The start (see README): runs the app the way the device does, from the launcher, against the
 * stand-in ad server, and prints what the screen shows as the app's clock goes on.
 * Properties: start.data (the server's data folder), start.minutes (the span).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class StartRunner {
    /** The length the device would decode from the shipped clip, which the host cannot play. */
    private static final String CLIP_MS = "8000";

    @Test
    public void start() throws Exception {
        // The server gets port 0, and the port actually used is read back through server.port();
        // it logs to System.out.
        AdServer server = new AdServer(new File(System.getProperty("start.data", "stubs/server/data")), 0, System.out);
        // These standard proxy properties make plain-HTTP URL connections in this JVM go to the
        // local server, whatever host the app names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted up front, so permission checks in the app pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The key is the path the app saves clip.mp4 under, so a MediaMetadataRetriever reading
        // that file gets CLIP_MS as the duration.
        ShadowMediaMetadataRetriever.addMetadata(DownFileUtils.getImagesDir(app, "Fenranex") + "clip.mp4",
                MediaMetadataRetriever.METADATA_KEY_DURATION, CLIP_MS);

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Only create() runs here, so the screen can be printed once before start, resume and
        // visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).create();
        MainActivity main = controller.get();
        System.out.println("[screen   0.0s] " + describe(main));
        controller.start().resume().visible();
        // Accepts fractional minutes: the default 7 gives 420000 ms, and 0.5 gives 30000.
        long span = (long) (Double.parseDouble(System.getProperty("start.minutes", "7")) * 60000);
        String last = "";
        // The bound is inclusive, so 7 minutes is 841 steps: t = 0, 500, …, 420000.
        for (long t = 0; t <= span; t += 500) {
            // lets the worker threads answer and runs what they posted to the main thread
            for (int i = 0; i < 3; i++) {
                String screen = describe(main);
                if (!screen.equals(last)) {
                    // Tenths come from t % 1000 / 100; with 500 ms steps they are only 0 or 5, so
                    // t = 12500 prints "12.5s".
                    System.out.printf("[screen %3d.%ds] %s%n", t / 1000, t % 1000 / 100, screen);
                    last = screen;
                }
                // A real 30 ms sleep lets worker threads make progress; idle() then runs what they
                // posted, without moving the simulated clock.
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Moves the simulated clock on by 500 ms and runs every main-thread task that falls
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        File png = new File("target/start-screen.png");
        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size, which depends on visible() having been
        // called.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screen] picture: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Parts appear in a fixed order: the two codes, the background name, then ll_bg, the banner
     * image and the video, each only while visible. This lets a plain string comparison detect any
     * change.
     */
    private static String describe(MainActivity main) {
        StringBuilder sb = new StringBuilder();
        sb.append("code=").append(((TextView) main.findViewById(R.id.tv_code)).getText());
        sb.append(" corner=").append(((TextView) main.findViewById(R.id.tv_show_code)).getText());
        sb.append(" background=").append(background(main, main.findViewById(R.id.rl_main).getBackground()));
        if (main.findViewById(R.id.ll_bg).getVisibility() == View.VISIBLE) {
            sb.append(" ll_bg");
        }
        android.widget.LinearLayout banner = main.findViewById(R.id.ll_banner);
        if (banner.getVisibility() == View.VISIBLE) {
            sb.append(" ll_banner");
            if (banner.getChildCount() > 0) {
                // Expects a Banner as the first child of ll_banner, and the image view inside it
                // to carry the creative's local path as its content description.
                sb.append(" image=").append(name(((Banner) banner.getChildAt(0)).getChildAt(0).getContentDescription()));
            }
        }
        View video = main.findViewById(R.id.vv_ad);
        if (video.getVisibility() == View.VISIBLE) {
            sb.append(" vv_ad video=").append(name(shadowOf((android.widget.VideoView) video).getVideoPath()));
        }
        return sb.toString();
    }

    /** A creative's file name on the server, found through its stored local path. */
    private static String name(CharSequence path) {
        // Scans only the ads findAll returns; any other path, or the text "null" for a null path,
        // is printed as it is.
        for (ADInfo ad : MyApplication.getInstance().findAll()) {
            if (ad.getLocal_url().contentEquals(String.valueOf(path))) {
                return ad.getFile_name();
            }
        }
        return String.valueOf(path);
    }

    /** Which of the four backgrounds is shown, told by its colour. */
    private static String background(MainActivity main, Drawable drawable) {
        // A null background also fails the instanceof test and prints as "none".
        if (!(drawable instanceof BitmapDrawable)) {
            return "none";
        }
        // Only the top-left pixel is compared, so the first listed background with the same corner
        // colour wins; with no match the result is "other".
        int shown = ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
        int[] ids = {R.mipmap.icon_bg, R.mipmap.icon_bg_shu, R.mipmap.icon_huzhou_ad, R.mipmap.icon_huzhou_ad_shu};
        for (int id : ids) {
            Drawable known = main.getResources().getDrawable(id, null);
            if (((BitmapDrawable) known).getBitmap().getPixel(0, 0) == shown) {
                return main.getResources().getResourceEntryName(id);
            }
        }
        return "other";
    }
}
