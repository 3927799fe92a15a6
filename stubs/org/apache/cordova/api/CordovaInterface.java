// 替身：Cordova 2.x 不在仓库中，这里只有本项目调用的成员。
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
