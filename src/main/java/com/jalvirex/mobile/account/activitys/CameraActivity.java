/*
 * Gets one photo, either from the camera into a file on external storage or picked from the
 * gallery, and uploads it with all of the launching intent's extras as a multipart POST. onCreate
 * chooses the source from the CAMERA_TYPE extra and passes that same value as the request code, so
 * onActivityResult can tell which source to read. The upload runs on a background thread. On
 * success the server's reply goes to the plugin's shared webview, and on failure a toast is shown.
 * Either way the activity then finishes.
 */
package com.jalvirex.mobile.account.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.jalvirex.mobile.account.media.callback.NetCallBack;
import com.jalvirex.mobile.account.phonegap.plugins.CarmeraPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 拍照或从相册选取照片，连同客户资料上传到 url，再把服务器的回答交给页面
 */
public class CameraActivity extends Activity {
    /* 拍照 */
    public static final int CAMERA_PAI = 8437760;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value other than CAMERA_PAI means picking from the gallery, including a missing
        // extra, which reads as 0.
        int camerType = getIntent().getIntExtra("CAMERA_TYPE", 0);
        Intent intent;
        if (camerType == CAMERA_PAI) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes the image to this file instead of returning it in the result, so
            // onActivityResult later reads it back from the same path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile()));
        } else {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
        }
        // The type doubles as the request code, and onActivityResult compares it with CAMERA_PAI.
        startActivityForResult(intent, camerType);
    }

    /**
     * 拍照时照片存放的文件
     */
    private File photoFile() {
        // The name comes from the PHOTO_TYPE extra: PHOTO_TYPE "4" gives "4.jpg" in the external
        // storage root. A missing extra gives "null.jpg". upload names the file part the same way.
        return new File(Environment.getExternalStorageDirectory(), getIntent().getStringExtra("PHOTO_TYPE") + ".jpg");
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // A cancelled or failed pick ends the activity with nothing uploaded.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        // Android does not allow network I/O on the main thread, so reading and uploading happen
        // here and UI work is posted back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The request code picks the source: the camera's file, or the content Uri
                    // that the gallery pick returned.
                    InputStream image = requestCode == CAMERA_PAI ? new FileInputStream(photoFile())
                            : getContentResolver().openInputStream(data.getData());
                    final String reply = upload(image);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // JSONObject.quote turns the reply into a quoted, escaped string
                            // literal, so quotes or newlines in the server's answer stay inside
                            // the JavaScript argument.
                            CarmeraPlugin.staWebview.loadUrl("javascript:onPhotoUploaded(" + JSONObject.quote(reply) + ")");
                            finish();
                        }
                    });
                } catch (Exception e) {
                    // Any failure, from opening the image to the HTTP call, ends up here: the user
                    // sees a toast and the page gets no callback.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CameraActivity.this, "照片上传失败", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * 照片作为文件、其余参数作为文本字段，以 multipart/form-data 上传
     */
    private String upload(InputStream image) throws Exception {
        Bundle extras = getIntent().getExtras();
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        // Whichever source it came from, the image goes out as the part "file" with a jpeg content
        // type.
        entity.addBinaryBody("file", image, ContentType.create("image/jpeg"), extras.getString("PHOTO_TYPE") + ".jpg");
        // Every extra is also sent as a UTF-8 text field, including url and jsessionid themselves.
        // String.valueOf turns non-string extras into text.
        for (String key : extras.keySet()) {
            entity.addTextBody(key, String.valueOf(extras.get(key)), ContentType.create("text/plain", "UTF-8"));
        }
        HttpPost post = new HttpPost(extras.getString("url"));
        // The page's session id is carried as the JSESSIONID cookie.
        post.setHeader("Cookie", "JSESSIONID=" + extras.getString("jsessionid"));
        post.setEntity(entity.build());
        try {
            // The client has a 10-second connect timeout and a 30-second read timeout. The
            // response body is returned whatever the HTTP status is.
            HttpResponse response = new NetCallBack().getHttpClient().execute(post);
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } finally {
            // The stream opened in onActivityResult is closed whether or not the request succeeds.
            image.close();
        }
    }
}
