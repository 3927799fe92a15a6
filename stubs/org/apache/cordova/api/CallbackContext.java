// 替身：Cordova 2.x 不在仓库中；记下回传的结果，由宿主交还页面。
package org.apache.cordova.api;

import org.json.JSONObject;

public class CallbackContext {
    /** 是否成功，未回传时为 null */
    public Boolean ok;
    public Object message;

    /**
     * A later success or error call here overwrites the earlier result, whereas Cordova ignores
     * callbacks after the first one.
     */
    public void success() {
        ok = true;
    }

    public void success(String message) {
        ok = true;
        this.message = message;
    }

    public void success(JSONObject message) {
        ok = true;
        this.message = message;
    }

    public void error(String message) {
        ok = false;
        this.message = message;
    }
}
