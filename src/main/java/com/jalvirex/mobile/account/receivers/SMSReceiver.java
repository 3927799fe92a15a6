/*
 * Finds a 4-to-6-digit code in an SMS and loads it into the plugin's webview as a call to
 * onSmsCode. onReceive joins the parts of a received broadcast into one body. SMSObserver also
 * uses sendCode for inbox changes.
 */
package com.jalvirex.mobile.account.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.jalvirex.mobile.account.phonegap.plugins.SMSReceiverPlugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 收到短信时把验证码填入页面
 */
public class SMSReceiver extends BroadcastReceiver {
    /* 验证码：4到6位连续数字 */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Object[] pdus = (Object[]) bundle.get("pdus");
        StringBuilder body = new StringBuilder();
        // A long message arrives as several PDUs. Their bodies are appended in order, so a code
        // split across parts is still found.
        for (Object pdu : pdus) {
            body.append(SmsMessage.createFromPdu((byte[]) pdu, bundle.getString("format")).getMessageBody());
        }
        sendCode(body.toString());
    }

    /**
     * 取出短信中的验证码交给页面
     */
    static void sendCode(String body) {
        Matcher code = CODE.matcher(body);
        // The lookarounds reject digits inside longer numbers: "123456" matches but "12345678"
        // does not. Only the first match is used, and nothing happens while no webview is set.
        if (code.find() && SMSReceiverPlugin.sWebview != null) {
            SMSReceiverPlugin.sWebview.loadUrl("javascript:onSmsCode('" + code.group() + "')");
        }
    }
}
