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
    public static SMSObserver observer;
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
    {
        observer = new SMSObserver(cordova.getActivity(), new Handler());
        cordova.getActivity().getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, observer);

        sWebview = this.webView;

        // 注册短信接收广播
        SMSReceiver myreceiver = new SMSReceiver();
        IntentFilter intentFiler = new IntentFilter(
                "android.provider.Telephony.SMS_RECEIVED");
        cordova.getActivity().registerReceiver(myreceiver, intentFiler);
        return true;
    }

    /**
     * 最近一次调用本插件的webview实例
     */
    public static CordovaWebView sWebview = null;

}
