/*
 * Stands in for Cordova so that plugins can run under Robolectric. activity mounts external
 * storage and builds a host activity. execute wires a plugin to that activity and makes one call.
 * waitFor polls while background work finishes. The other test classes use these statics. run lets
 * a single plugin be called from the command line through the plugin, action and args system
 * properties, and prints the callback, any started activity and the latest dialog.
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.jalvirex.mobile.account.R;

import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * 启动示例：代替 Cordova 加载一个插件并调用 execute。
 * mvn -q test -Dtest=PluginHostExample -Dplugin=FileWriteReadPlugin -Daction=exec -Dargs='[...]'
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    /** 插有SD卡的手机上的一个 activity */
    static Activity activity() {
        // This is set before the activity is built, so plugins that check for an SD card see one
        // mounted unless a test changes the state later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.setupActivity(Activity.class);
    }

    /** 像 Cordova 那样把 activity 与 webview 交给插件，调用 execute 并跑完主线程的消息 */
    static CallbackContext execute(CordovaPlugin plugin, Activity activity, String args) throws Exception {
        // The cordova interface is given as a lambda that returns the host activity.
        plugin.cordova = () -> activity;
        plugin.webView = new CordovaWebView(activity);
        CallbackContext callbackContext = new CallbackContext();
        // The action comes from the action system property and defaults to "exec".
        plugin.execute(System.getProperty("action", "exec"), new JSONArray(args), callbackContext);
        // Runs the main-thread messages the plugin posted, such as dialogs or started activities,
        // before the caller inspects the results.
        shadowOf(Looper.getMainLooper()).idle();
        return callbackContext;
    }

    /** 等后台线程做完，期间跑主线程的消息 */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up without failing after 200 rounds of 50 ms, about 10 seconds. The caller's next
        // assertion then reports the timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling each round lets posts from background threads through runOnUiThread run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** 测试里代替手机系统应用（短信库、媒体库）的 provider，只答测试要的调用 */
    public static class DeviceProvider extends ContentProvider {
        /**
         * Subclasses override only the call that a test needs, such as call or query.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null cursor is what code querying an unconfigured provider receives.
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = activity();
        // The plugin class is looked up by its simple name in this package, for example
        // -Dplugin=FileWriteReadPlugin.
        CordovaPlugin plugin = (CordovaPlugin) Class.forName(getClass().getPackage().getName() + "."
                + System.getProperty("plugin")).getDeclaredConstructor().newInstance();
        CallbackContext callbackContext = execute(plugin, activity, System.getProperty("args", "[]"));
        System.out.println("回调: " + callbackContext.ok + " " + callbackContext.message);
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("启动: " + started.getComponent().getClassName() + " " + started.getExtras());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            // The message text is read through the dialog_message view id used by the app's dialog
            // layout.
            System.out.println("对话框: " + ((TextView) dialog.findViewById(R.id.dialog_message)).getText());
        }
    }
}
