/*
 * Handles a JavaScript call by reading the first JSON object of the argument array, checking its
 * photo type, source and upload URL, and opening CameraActivity with those values and several
 * pass-through fields as Intent extras. The static staWebview is set to the calling web view only
 * when an SD card is present, before any validation runs. The callback receives the digest built
 * from "r" and "key" as soon as the activity is started, not when a photo is taken or uploaded.
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import android.content.Intent;
import android.widget.Toast;

import com.jalvirex.adf.tools.Utilities;
import com.jalvirex.mobile.account.activitys.CameraActivity;
import com.jalvirex.mobile.account.base.utils.EncrUtil;
import com.jalvirex.mobile.account.base.utils.StringHelper;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照相功能
 * Custom Plugin
 */

public class CarmeraPlugin extends CordovaPlugin {

   /**
    * Static, so every instance shares it and each call that passes the SD card check overwrites
    * it; it stays null until the first such call.
    */
   public static CordovaWebView staWebview = null;


    /**
     * The action name is ignored, so every action takes the same path. Returns true when there is
     * no SD card or after the activity starts, and false after each validation error or exception,
     * each of which also reports through callbackContext.error.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        try {
            // Without an SD card the user sees only a toast, and true is returned without invoking
            // the JavaScript callback.
            if (!Utilities.hasSDCard()) {
                Toast.makeText(cordova.getActivity(), "无法读取您的SD卡", Toast.LENGTH_LONG).show();
                return true;
            } else {
                staWebview = this.webView;

                // 解析参数
                JSONObject json = data.getJSONObject(0);
                // 照片类别
                String type = json.optString("phototype");
                // 图片来源
                String source = json.optString("action"); // phone:手机选取 pai 拍照
                // optString yields an empty string for a missing key, so every value forwarded
                // below is non-null.
                String uuid = json.optString("uuid");
                String user_id = json.optString("user_id");
                String rodam = json.optString("r");
                // md5 comes from the random value r and the key through EncrUtil.encode; the same
                // string is passed to the activity and returned to the caller on success.
                String md5 = EncrUtil.encode(rodam, json.optString("key"));
                String img_type = json.optString("img_type");
                String url = json.optString("url"); // 上传地址

                String id_no = "";
                String client_name = "";
                String mobile_tel = "";
                String qq = "";
                try {
                    id_no = json.optString("id_no");
                    client_name = json.optString("client_name");
                    mobile_tel = json.optString("mobile_tel");
                    qq = json.optString("qq");
                } catch (Exception e) {
                }

                // 验证参数
                if (StringHelper.isEmpty(type)) {
                    callbackContext.error("参数[0]:照片类别不能为空");
                    return false;
                }
                if (StringHelper.isEmpty(source)) {
                    callbackContext.error("参数[1]:图片来源参数不能为空");
                    return false;
                }
                if (StringHelper.isEmpty(url)) {
                    callbackContext.error("上传地址[url]不能为空");
                    return false;
                }
                // Only these two exact, case-sensitive values pass; for example "Pai" is rejected
                // here even though it passed the emptiness check.
                if (!source.equals("pai") && !source.equals("phone")) {
                    callbackContext.error("参数[1]:图片来源参数不正确 pai:拍照片 phone:从相册选取");
                    return false;
                }
                // "pai" maps to CameraActivity.CAMERA_PAI; "phone", the only other value that can
                // reach this point, gets the literal code.
                int camerType;
                if (source.equals("pai")) {
                    camerType = CameraActivity.CAMERA_PAI;
                } else {
                    camerType = 8437761;
                }

                // 调转Activity
                Intent toCameraActivity = new Intent(cordova.getActivity(),
                        CameraActivity.class);
                // An extra is read back by its exact key, so the activity must use these names;
                // jsessionid, clientinfo, funcNo, mobile_no and branchno are copied straight from
                // the JSON.
                toCameraActivity.putExtra("CAMERA_TYPE", camerType);
                toCameraActivity.putExtra("PHOTO_TYPE", type); // 照片类别
                toCameraActivity.putExtra("uuid", uuid);
                toCameraActivity.putExtra("user_id", user_id); // 用户号
                toCameraActivity.putExtra("rodam", rodam);
                toCameraActivity.putExtra("md5", md5);
                toCameraActivity.putExtra("img_type", img_type);
                toCameraActivity.putExtra("url", url);
                toCameraActivity.putExtra("jsessionid", json.optString("jsessionid"));
                toCameraActivity.putExtra("clientinfo", json.optString("clientinfo"));

                toCameraActivity.putExtra("funcNo", json.optString("funcNo"));
                toCameraActivity.putExtra("mobile_no", json.optString("mobile_no"));
                toCameraActivity.putExtra("branchno", json.optString("branchno"));

                toCameraActivity.putExtra("id_no", id_no);
                toCameraActivity.putExtra("client_name", client_name);
                toCameraActivity.putExtra("mobile_tel", mobile_tel);
                toCameraActivity.putExtra("qq", qq);

                // 启动
                cordova.getActivity().startActivity(toCameraActivity);
                // Success is reported right after startActivity returns, with the md5 string as
                // the result.
                callbackContext.success(md5);
                return true;
            }
        } catch (Exception e) {
            // Any failure, including a missing first array element in getJSONObject(0), ends here
            // and is reported with its localized message.
            e.printStackTrace();
            callbackContext.error(e.getLocalizedMessage());
            return false;
        }
    }
}
