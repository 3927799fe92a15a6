/*
 * Tests UpdateManagerPlugin's update flow against a local server hosting app.apk. A newer
 * versionLatest shows a prompt. Confirming it downloads the file into download/ on external
 * storage behind a progress dialog, and the result is installed only when the archive's signature
 * matches the installed app's. download sets up both signatures and runs the flow through the end
 * of the download. The tests then check the install intent, deletion on a signer mismatch, no
 * prompt for version 1, cancel, failures and missing parameters.
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import static com.jalvirex.mobile.account.phonegap.plugins.PluginHostExample.execute;
import static com.jalvirex.mobile.account.phonegap.plugins.PluginHostExample.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvirex.mobile.account.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Activity activity = PluginHostExample.activity();
    private final byte[] apk = "PK apk".getBytes();
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), apk);
        server = FileServer.start(0, folder.getRoot());
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object update(String url, String versionLatest) throws Exception {
        // versionLowest and firstEnforcement stay fixed at 1, so only url and versionLatest vary.
        return execute(new UpdateManagerPlugin(), activity, "[{url:'" + url + "',versionLatest:'" + versionLatest
                + "',versionLowest:'1',firstEnforcement:'1'}]").message;
    }

    /** 下载的 apk 与已安装的应用各用一个签名 */
    private File download(String archiveSigner) throws Exception {
        // The test expects the version to be prefixed to the remote file name: version 2 and
        // app.apk give download/2app.apk.
        File file = new File(Environment.getExternalStorageDirectory(), "download/2app.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] { new Signature(archiveSigner) };
        // Archive info is attached to the expected download path, so the plugin's signature check
        // sees the signer passed in here.
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(file.getPath(), archive);
        // Within this helper the installed app has signature 0a0b, so passing 0a0b means a match
        // and any other value a mismatch.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] { new Signature("0a0b") };

        update(url, "2");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prompt text is expected to be the new version number followed by a newline.
        assertEquals("版本号：2\n", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The download runs in the background, and its progress dialog closes when the download
        // ends.
        waitFor(() -> !progress.isShowing());
        // A nonzero progress value shows that progress was reported during the download.
        assertFalse(((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress() == 0);
        return file;
    }

    @Test
    public void downloadsNewerVersionAndInstallsIt() throws Exception {
        File file = download("0a0b");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // A matching signer must start an ACTION_VIEW intent for the file with the package-archive
        // MIME type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + file, install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void deletesApkFromAnotherSigner() throws Exception {
        // A different signer must delete the download and start no installer.
        assertFalse(download("0c0d").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showsNothingForSameVersionAndDownloadsNothingOnCancel() throws Exception {
        // versionLatest 1 must show no prompt.
        update(url, "1");
        assertNull(ShadowDialog.getLatestDialog());

        update(url, "2");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_cancel).performClick();
        // Cancel closes the prompt, and no download folder is created.
        assertFalse(dialog.isShowing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download").exists());
    }

    @Test
    public void reportsFailedDownloadsAndMissingParameters() throws Exception {
        // Stopping the server first makes the download fail, which the plugin reports with a
        // timeout toast.
        server.stop(0);
        update(url, "2");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("请求超时,程序下载失败", ShadowToast.getTextOfLatestToast());

        // With storage removed, confirming still opens a progress dialog, and that dialog must
        // close.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        update(url, "2");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertFalse(progress.isShowing());

        // The index in each message is the position of url and versionLatest as the message
        // numbers them: 0 for url, 1 for versionLatest.
        assertEquals("参数[0]:地址不能为空", update("", "2"));
        assertEquals("参数[1]:最新版本号不能为空", update(url, ""));
    }
}
