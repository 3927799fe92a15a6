/*
 * Tests SMSReceiverPlugin. After exec registers a receiver and an inbox observer, a broadcast SMS
 * or an inbox change must put its code into the page through onSmsCode. Messages without a
 * 4-to-6-digit code are ignored. Repeated exec calls register only once, and onDestroy releases
 * both. receive builds a real PDU, so the receiver's decoding path runs.
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverPluginTest {
    private final Activity activity = PluginHostExample.activity();
    private final SMSReceiverPlugin plugin = new SMSReceiverPlugin();

    /** 短信库：收件箱里只有最新的一条 */
    public static class Inbox extends PluginHostExample.DeviceProvider {
        /**
         * The field is static so a test can set the next inbox row before notifying, because
         * Robolectric creates the provider instance.
         */
        static String body;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns one row under whatever columns were requested, so the observer's body column
            // gets this text.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { body });
            return cursor;
        }
    }

    @Before
    public void startPlugin() throws Exception {
        Robolectric.setupContentProvider(Inbox.class, "sms");
        PluginHostExample.execute(plugin, activity, "[]");
    }

    /** 收到一条 UCS2 编码的 SMS-DELIVER 短信 */
    private String receive(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // 无短信中心号码，发送方 10086，UCS2，时间戳
        pdu.writeBytes(new byte[] { 0, 4, 5, (byte) 0x81, 0x01, (byte) 0x80, (byte) 0xF6, 0, 8, 0x62, 0x21, 0x21, 0x31, 0x20, 0, 0 });
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length byte counts bytes of the UTF-16BE text, two for each character, so "验证码：4321"
        // gives 16.
        pdu.write(body.length);
        pdu.writeBytes(body);
        // The "format" extra tells createFromPdu to parse the PDU as 3GPP.
        activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] { pdu.toByteArray() }).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        // A null result means nothing was loaded into the webview.
        return shadowOf(SMSReceiverPlugin.sWebview).getLastLoadedUrl();
    }

    @Test
    public void putsCodeOfReceivedAndNewInboxMessageIntoPage() {
        assertEquals("javascript:onSmsCode('123456')", receive("您的验证码为123456，5分钟内有效"));

        Inbox.body = "验证码：4321";
        // Notifying the inbox Uri triggers the observer, which queries Inbox and passes its body
        // to sendCode.
        activity.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onSmsCode('4321')", shadowOf(SMSReceiverPlugin.sWebview).getLastLoadedUrl());
    }

    @Test
    public void ignoresMessageWithoutCode() {
        // 12345678 is too long and 95 too short, so no code is found and nothing is loaded.
        assertNull(receive("订单12345678已受理，客服电话95"));
    }

    @Test
    public void registersOnceForRepeatedCallsAndReleasesOnDestroy() throws Exception {
        PluginHostExample.execute(plugin, activity, "[]");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sms).size());
        // Two exec calls must still leave exactly one receiver and one observer.
        assertEquals(1, shadowOf(activity.getContentResolver()).getContentObservers(Uri.parse("content://sms/")).size());

        plugin.onDestroy();
        // After onDestroy, a broadcast must load nothing into the page.
        assertNull(receive("验证码：123456"));
        assertEquals(0, shadowOf(activity.getContentResolver()).getContentObservers(Uri.parse("content://sms/")).size());
    }
}
