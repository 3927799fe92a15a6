// 替身：Cordova 2.x 不在仓库中，这里只有本项目调用的成员。
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
    public CordovaWebView(Context context) {
        // Only calls the WebView constructor here, whereas Cordova's own constructor also loads
        // its configuration and sets up the web view.
        super(context);
    }
}
