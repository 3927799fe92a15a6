/*
 * Starts SMS listening on each call: a content observer on the SMS provider and a broadcast
 * receiver for incoming-message intents, both registered on the hosting activity. Every call first
 * tears down the earlier registrations through onDestroy, which the framework also invokes when
 * the plugin is destroyed, so this instance holds at most one of each.
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;

import com.jalvirex.mobile.account.receivers.SMSObserver;
import com.jalvirex.mobile.account.receivers.SMSReceiver;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Custom Plugin
 */

public class SMSReceiverPlugin extends CordovaPlugin {
    /**
     * Static, so it is shared across instances, and onDestroy on any instance unregisters and
     * clears it.
     */
    public static SMSObserver observer;
    private SMSReceiver myreceiver;
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
    {
        // 先注销上次调用注册的监听，避免重复
        onDestroy();
        observer = new SMSObserver(cordova.getActivity(), new Handler());
        cordova.getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, observer);

        sWebview = this.webView;

        // 注册短信接收广播
        myreceiver = new SMSReceiver();
        IntentFilter intentFiler = new IntentFilter(
                "android.provider.Telephony.SMS_RECEIVED");
        cordova.getActivity().registerReceiver(myreceiver, intentFiler);
        return true;
    }

    @Override
    public void onDestroy() {
        if (observer != null) {
            cordova.getActivity().getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        if (myreceiver != null) {
            cordova.getActivity().unregisterReceiver(myreceiver);
            myreceiver = null;
        }
    }

    /**
     * 最近一次调用本插件的webview实例
     */
    public static CordovaWebView sWebview = null;

}
