/*
 * Tests the self-update. The heartbeat settings offer version 2.0 and an apkFile name, and the app
 * downloads that file from the server's files folder into Constant.APK_SAVE_PATH while a progress
 * dialog counts up. It then requests install permission with code 100 and shows a dialog asking
 * for installs to be allowed. Dismissing that dialog either starts the package installer or, when
 * still refused, lets the app go on to request settings. A failed download leaves an error in the
 * progress text and also goes on to settings.
 */
package com.fenranex.carousel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.fenranex.carousel.utils.Constant;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The update: a server version other than the app's is downloaded and handed to the installer.
 */
public class UpdateTest extends AppTestBase {

    private static String progress(Dialog dialog) {
        // Reads the progress line, tv1, of the update dialog.
        return ((TextView) dialog.findViewById(R.id.tv1)).getText().toString();
    }

    private byte[] offer(String apkFile) throws Exception {
        // A 100000-byte file starting with 'P' is written under the server data folder; the same
        // array is returned so the saved download can be compared byte for byte.
        byte[] apk = new byte[100000];
        apk[0] = 'P';
        Files.write(new File(data, "files/update.apk").toPath(), apk);
        setting("version", "2.0");
        // The name chosen here decides success: "update.apk" was just written, while "missing.apk"
        // is never created, so the download fails.
        setting("apkFile", apkFile);
        return apk;
    }

    @Test
    public void downloadsTheOfferedVersionAndInstallsItOnceAllowed() throws Exception {
        byte[] apk = offer("update.apk");
        MainActivity main = launch().get();
        // Two dialogs show up: the download progress first, then the install question.
        runUntil(() -> ShadowDialog.getShownDialogs().size() == 2, 10000);
        Dialog update = ShadowDialog.getShownDialogs().get(0);
        assertEquals("正在下载新版本，请稍后...100%", progress(update));
        assertFalse(update.isShowing());
        assertArrayEquals(apk, Files.readAllBytes(new File(Constant.APK_SAVE_PATH).toPath()));
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        // No settings request is made while the update is pending.
        assertFalse(serverLog().contains("settings"));

        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("必须授权才能安装APK，请设置允许安装", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Installs are allowed before the question is dismissed, so the dismiss handling finds
        // them allowed and starts the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ask.dismiss();
        run(0);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("正在安装程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goesOnToTheSettingsWhenTheInstallStaysRefused() throws Exception {
        offer("update.apk");
        launch();
        runUntil(() -> ShadowDialog.getShownDialogs().size() == 2, 10000);
        // Dismissing while installs are still refused must lead to a settings request within 5 s.
        ShadowDialog.getLatestDialog().dismiss();
        runUntil(() -> serverLog().contains("settings: {configInfo"), 5000);
    }

    @Test
    public void showsAFailedDownloadClosesTheDialogAndGoesOnToTheSettings() throws Exception {
        offer("missing.apk");
        launch();
        // Waits until the newest dialog has closed, then checks that its progress text begins with
        // the failure message and the FileNotFoundException.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertTrue(progress(ShadowDialog.getLatestDialog()).startsWith("下载失败:java.io.FileNotFoundException"));
        runUntil(() -> serverLog().contains("settings: {configInfo"), 5000);
    }
}
