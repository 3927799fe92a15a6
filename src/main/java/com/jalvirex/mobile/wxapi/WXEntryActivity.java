/*
 * Shares a web page to a WeChat chat. onCreate builds the message from the url, title and content
 * extras, then downloads the imageUrl thumbnail on a background thread. Back on the UI thread,
 * share registers the app id from resources, sends the request and finishes the activity. The
 * message is filled in on the background thread and is only read after the runOnUiThread post.
 */
package com.jalvirex.mobile.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalvirex.mobile.account.R;
import com.jalvirex.mobile.account.media.callback.NetCallBack;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * 把页面的标题、内容和链接，以分享图片为缩略图，发送到微信
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = intent.getStringExtra("url");
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = intent.getStringExtra("title");
        msg.description = intent.getStringExtra("content");
        final String imageUrl = intent.getStringExtra("imageUrl");
        // The thumbnail download is network I/O, so it runs off the main thread. share is called
        // whether or not the download succeeded.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpResponse response = new NetCallBack().getHttpClient().execute(new HttpGet(imageUrl));
                    // Any status other than 200, or any exception, leaves thumbData unset, so the
                    // page is shared without a thumbnail.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        msg.thumbData = EntityUtils.toByteArray(response.getEntity());
                    }
                } catch (Exception e) {
                    // 取不到缩略图时不带缩略图分享
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        share(msg);
                    }
                });
            }
        }.start();
    }

    private void share(WXMediaMessage msg) {
        String appId = getString(R.string.wx_app_id);
        IWXAPI api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time makes the transaction tag differ between shares.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // WXSceneSession sends the page to a single chat.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
        finish();
    }
}
