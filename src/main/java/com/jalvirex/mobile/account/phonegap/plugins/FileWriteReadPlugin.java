/*
 * Serves a read or write request chosen by the type field of the first JSON argument. A write
 * stores the client_id string in the named SD card file through FileUtil. A read creates that file
 * and answers with a client id taken from an integer in the application's manifest meta-data,
 * prefixed with "00".
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jalvirex.adf.tools.Utilities;
import com.jalvirex.mobile.account.tools.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Plugin
 */

public class FileWriteReadPlugin extends CordovaPlugin {
    private static final String READ = "read";
    private static final String WRITE = "write";

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        FileUtil fileUtil = new FileUtil();
        // getString throws JSONException out of execute when any of the four keys is missing, so
        // callers must send all of them even where a value goes unused, such as metaName for a
        // write.
        String client_id=data.getJSONObject(0).getString("client_id");
        String type = data.getJSONObject(0).getString("type");
        String fileName = data.getJSONObject(0).getString("fileName");
        String metaName = data.getJSONObject(0).getString("metaName");

        if (Utilities.isEmptyAsString(type)) {
            callbackContext.error("参数type不能为空");
            return false;
        } else if (Utilities.isEmptyAsString(fileName)) {
            callbackContext.error("参数fileName不能为空");
            return false;
        } else if (type.equals(WRITE) && Utilities.isEmptyAsString(client_id)) {
            callbackContext.error("参数client_id不能为空");
            return false;
        } else {
            if (type.equals(READ)) {
                try {
                    fileUtil.creatSDFile(fileName);
                    ApplicationInfo info = cordova.getActivity().getPackageManager().getApplicationInfo(cordova.getActivity().getPackageName(), PackageManager.GET_META_DATA);
                    // Bundle.getInt returns 0 for an absent key, giving "000"; a stored 1234
                    // becomes "001234".
                    int mClientId = info.metaData.getInt(metaName);
                    callbackContext.success(new JSONObject().put("client_id","00"+mClientId));
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    callbackContext.error("创建文件失败");
                }

            } else if (type.equals(WRITE)) {
                InputStream myIn = new ByteArrayInputStream(client_id.getBytes());
                fileUtil.write2SDFromInput(fileName, myIn);
                callbackContext.success();
                return true;
            }
        }
        // Reached when type is neither read nor write, or after a caught exception in the read
        // branch; for an unknown type no callback is sent.
        return true;

    }
}
