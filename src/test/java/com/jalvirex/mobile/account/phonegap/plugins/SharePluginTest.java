/*
 * Tests SharePlugin and WXEntryActivity together. share fakes an installed WeChat package and
 * serves a thumbnail from a local server. It then runs the plugin, builds the WXEntryActivity that
 * the plugin starts, waits for it to finish and returns the intent it sent. The assertions read
 * the message fields back from that intent's extras.
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.jalvirex.mobile.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class SharePluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Activity activity = PluginHostExample.activity();
    private final byte[] png = "png".getBytes();

    /** 分享一页，返回发给微信的 intent；微信由一个已安装的包代替 */
    private Intent share(String image) throws Exception {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Installs a package under WeChat's package name, so the device appears to have WeChat.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        Files.write(new File(folder.getRoot(), "share.png").toPath(), png);
        HttpServer server = FileServer.start(0, folder.getRoot());
        SharePlugin plugin = new SharePlugin();
        // The plugin's imageUrl field is set directly, so the thumbnail comes from the local
        // server.
        plugin.imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + image;
        // The arguments are the title, the content, an empty third value and the page link.
        PluginHostExample.execute(plugin, activity, "[[\"标题\",\"内容\",\"\",\"http://127.0.0.1/page.html\"]]");

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // WXEntryActivity downloads the thumbnail on a background thread and finishes only after
        // sending.
        PluginHostExample.waitFor(entry::isFinishing);
        server.stop(0);
        return shadowOf(entry).getNextStartedActivity();
    }

    @Test
    public void sendsTitleContentLinkAndThumbnailToWeChat() throws Exception {
        Intent message = share("share.png");
        assertEquals("标题", message.getStringExtra("_wxobject_title"));
        assertEquals("内容", message.getStringExtra("_wxobject_description"));
        assertEquals("http://127.0.0.1/page.html", message.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertArrayEquals(png, message.getByteArrayExtra("_wxobject_thumbdata"));
    }

    @Test
    public void sendsWithoutThumbnailWhenImageIsMissing() throws Exception {
        // When the image is missing there is no thumbnail, but the share still goes out.
        assertNull(share("missing.png").getByteArrayExtra("_wxobject_thumbdata"));
    }
}
