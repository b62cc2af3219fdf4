/*
 * Tests starting and leaving MainActivity. It checks the window flags on launch, playing stored
 * ads with no network and contacting the server once one appears, and ending the process on the
 * home key or a quick second back press. It also checks the crash handler writing a file and
 * restarting, and loading dialogs stacking. Robolectric shadows stand in for effects a test cannot
 * observe directly: ShadowProcess records kills, ShadowToast gives the latest toast text, and
 * ShadowDialog lists dialogs.
 */
package com.fenranex.carousel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenranex.carousel.download.DownFileUtils;
import com.fenranex.carousel.utils.SaveDeviceMessageInfo;
import com.fenranex.carousel.view.LoadingDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Starting, running without a network, leaving and restarting, and the loading dialog.
 */
public class StartTest extends AppTestBase {

    private static boolean killed() {
        // The kill record persists across assertions until ShadowProcess.clearKilledProcesses is
        // called.
        return ShadowProcess.wasKilled(android.os.Process.myPid());
    }

    @Test
    public void launcherOpensMainActivityFullScreenWithTheScreenKeptOn() {
        MainActivity main = launch().get();
        assertTrue(main.findViewById(R.id.tv_code) instanceof TextView);
        int flags = main.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void withoutANetworkShowsWhatItHasAndStartsOnceTheNetworkComes() throws Exception {
        plans();
        String red = store(101, 0, "red.png", 4000, 0).getLocal_url();
        // A bind value is saved before launch, so the app has one without reaching the server.
        SaveDeviceMessageInfo.saveBind("0,1", app);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The network is made inactive before launch, so the first check fails and the toast is
        // shown.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        MainActivity main = launch().get();
        assertEquals("暂无网络，请连接网络", ShadowToast.getTextOfLatestToast());
        run(15000);
        assertEquals(red, image(main));
        run(6000);
        // After 21 s offline, the server log must still hold no "code:" request.
        assertFalse(serverLog().contains("code:"));
        shadowOf(connectivity).setDefaultNetworkActive(true);
        run(3000);
        // Once the network is active, the server must see both a settings request and a "code:
        // new" request.
        waitFor(() -> serverLog().contains("settings: {configInfo"));
        assertTrue(serverLog().contains("code: new"));
    }

    @Test
    public void homeKeyAndASecondBackWithinTwoSecondsEndTheProcess() throws Exception {
        MainActivity main = launch().get();
        // A close-system-dialogs broadcast with reason "recentapps" must leave the process alive;
        // only "homekey" ends it. run(0) delivers the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        run(0);
        assertFalse(killed());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        run(0);
        assertTrue(killed());

        // Clears the kill from the home key so the back-press half starts from a live process.
        ShadowProcess.clearKilledProcesses();
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the two-second window, so the next press only re-arms it and the third
        // press ends the process.
        run(2100);
        main.onBackPressed();
        assertFalse(killed());
        main.onBackPressed();
        assertTrue(killed());
    }

    @Test
    public void aCrashIsWrittenDownAndRestartsTheApp() throws Exception {
        MainActivity main = launch().get();
        // Calls the installed uncaught-exception handler directly instead of throwing, so the test
        // thread survives to check the results.
        Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File written = new File(DownFileUtils.getImagesDir(app, "Fenranex") + "fenranex_error.txt");
        assertTrue(new String(Files.readAllBytes(written.toPath())).contains("IllegalStateException: boom"));
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(killed());
    }

    @Test
    public void showsAndClosesTheLoadingDialog() {
        // Built directly rather than through launch(), so no server setup or waiting is involved.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.waitDialogShow();
        LoadingDialog first = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertEquals("加载中…", ((TextView) first.findViewById(R.id.progress)).getText().toString());
        main.waitDialogShow("同步中");
        LoadingDialog second = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertEquals("同步中", ((TextView) second.findViewById(R.id.progress)).getText().toString());
        // waitDialogClose hides only the newest dialog; the first one opened stays showing.
        main.waitDialogClose();
        assertFalse(second.isShowing());
        assertTrue(first.isShowing());
    }
}
