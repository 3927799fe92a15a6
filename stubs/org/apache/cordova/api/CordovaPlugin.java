// 替身：Cordova 2.x 不在仓库中，这里只有本项目调用的成员。
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class CordovaPlugin {
    /**
     * This stub has no initialize(), unlike Cordova, which sets both fields there, so they stay
     * null until the host assigns them.
     */
    public CordovaInterface cordova;
    public CordovaWebView webView;

    public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;

    /** 宿主销毁 activity 时调用 */
    public void onDestroy() {
    }
}
