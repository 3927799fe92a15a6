/*
 * Robolectric tests that run CarmeraPlugin and CameraActivity end to end against a local
 * FileServer rooted in a fresh temporary folder for each test. start calls the plugin, builds the
 * CameraActivity it launched and records the intent that activity sent to the camera or gallery.
 * shoot plays the part of the camera app. uploaded waits for the activity to finish, then checks
 * the webview callback and the request body that the server stored as the file "upload".
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import static com.jalvirex.mobile.account.phonegap.plugins.PluginHostExample.execute;
import static com.jalvirex.mobile.account.phonegap.plugins.PluginHostExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.jalvirex.mobile.account.activitys.CameraActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class CarmeraPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Activity activity = PluginHostExample.activity();
    /**
     * The bytes begin and end with the JPEG start and end markers and are only compared, byte for
     * byte, with what the server received.
     */
    private final byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, 'j', 'p', 'g', (byte) 0xFF, (byte) 0xD9 };
    private HttpServer server;
    private CameraActivity camera;
    private Intent device;

    /** 媒体库：相机 intent 里的文件 Uri 照旧交回 */
    public static class Media extends PluginHostExample.DeviceProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
    }

    @Before
    public void startServer() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Port 0 lets the system choose a free port, which the tests read back from getAddress.
        server = FileServer.start(0, folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object photo(String args) throws Exception {
        return execute(new CarmeraPlugin(), activity, args).message;
    }

    /** 调用插件，启动它要的 CameraActivity，记下它向相机或相册要照片的 intent */
    private void start(String action) throws Exception {
        // The plugin is expected to answer at once with this fixed hex string, before any upload.
        // The url points at the local server's /upload path.
        assertEquals("a6f62b73f5a9bf380d32f062f2d71cbc", photo("[{phototype:'4',action:'" + action
                + "',r:'1',key:'k',url:'http://127.0.0.1:" + server.getAddress().getPort()
                + "/upload',user_id:'9',client_name:'张三',jsessionid:'s1'}]"));
        // The plugin starts CameraActivity from the host activity. setup runs onCreate, which asks
        // for a photo with startActivityForResult.
        camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // This is the camera or gallery intent, and its action shows which source onCreate chose.
        device = shadowOf(camera).getNextStartedActivityForResult().intent;
    }

    /** 相机应用：把照片写进 intent 指定的文件，交回 RESULT_OK */
    private void shoot() throws Exception {
        Uri output = device.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the fake photo where CameraActivity told the camera to save it, then returns
        // RESULT_OK with no data intent.
        Files.write(new File(output.getPath()).toPath(), jpeg);
        shadowOf(camera).receiveResult(device, Activity.RESULT_OK, null);
    }

    /** 等上传完成，返回服务器收到的内容 */
    private String uploaded() throws Exception {
        // The upload runs on a background thread. waitFor keeps running the main looper, so the
        // posted callback and finish take place.
        waitFor(camera::isFinishing);
        // The server's reply, JSON naming the saved file and giving its size, must reach the page
        // JSON-quoted inside onPhotoUploaded.
        assertEquals("javascript:onPhotoUploaded(\"{\\\"name\\\":\\\"upload\\\",\\\"size\\\":"
                + new File(folder.getRoot(), "upload").length() + "}\")",
                shadowOf(CarmeraPlugin.staWebview).getLastLoadedUrl());
        // ISO-8859-1 maps each byte to one char, so the binary jpeg bytes can be searched for in
        // the body unchanged.
        String body = new String(Files.readAllBytes(new File(folder.getRoot(), "upload").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(body.contains(new String(jpeg, StandardCharsets.ISO_8859_1)));
        assertTrue(body.contains("name=\"client_name\""));
        // Decoding the same bytes again as UTF-8 lets callers find Chinese field values such as
        // the client name.
        return new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    @Test
    public void takesPhotoAndUploadsItWithCustomerFields() throws Exception {
        start("pai");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, device.getAction());
        shoot();
        assertTrue(uploaded().contains("张三"));
    }

    @Test
    public void uploadsPhotoPickedFromAlbum() throws Exception {
        start("phone");
        assertEquals(Intent.ACTION_PICK, device.getAction());
        Uri image = Uri.parse("content://media/external/images/media/1");
        // The gallery result Uri is served from an in-memory stream through the shadow content
        // resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg));
        shadowOf(camera).receiveResult(device, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(uploaded().contains("name=\"user_id\""));
    }

    @Test
    public void uploadsNothingWhenCameraIsCancelledAndToastsWhenUploadFails() throws Exception {
        start("pai");
        // A cancelled capture must finish at once, with nothing written to the server folder.
        shadowOf(camera).receiveResult(device, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());
        assertEquals(0, folder.getRoot().list().length);

        start("pai");
        // With the server stopped the POST fails, so the catch branch shows the failure toast.
        server.stop(0);
        shoot();
        waitFor(camera::isFinishing);
        assertEquals("照片上传失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectsMissingOrWrongParametersAndMissingSDCard() throws Exception {
        // Each case omits or breaks one argument and expects that argument's own error message as
        // the callback message.
        assertEquals("参数[0]:照片类别不能为空", photo("[{action:'pai',url:'u'}]"));
        assertEquals("参数[1]:图片来源参数不能为空", photo("[{phototype:'4',url:'u'}]"));
        assertEquals("上传地址[url]不能为空", photo("[{phototype:'4',action:'pai'}]"));
        assertEquals("参数[1]:图片来源参数不正确 pai:拍照片 phone:从相册选取", photo("[{phototype:'4',action:'video',url:'u'}]"));

        // Without mounted storage the plugin reports the problem as a toast instead of a callback
        // message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        photo("[{phototype:'4',action:'pai',url:'u'}]");
        assertEquals("无法读取您的SD卡", ShadowToast.getTextOfLatestToast());
    }
}
