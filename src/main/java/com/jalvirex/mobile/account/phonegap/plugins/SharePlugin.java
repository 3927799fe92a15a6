/*
 * Opens WXEntryActivity with a title, content text, link and image link, reading the first three
 * from the first inner JSON array and keeping the field values for anything it cannot read.
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import android.content.Intent;

import com.jalvirex.mobile.wxapi.WXEntryActivity;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Custom Plugin
 */

public class SharePlugin extends CordovaPlugin {
	String url = "http://share.example/wechat/index.html";
	String imageUrl = "http://203.0.113.10:8082/upload/bk/share.png";
	String title;
	String content;
	
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		// 读取分享的标题、内容和链接
		try {
			title = data.getJSONArray(0).getString(0);
			content = data.getJSONArray(0).getString(1);
			// Index 2 is skipped and the link comes from index 3. The reads run in order inside
			// one try, so a failure at index 1 leaves content and url at their earlier values.
			url = data.getJSONArray(0).getString(3);
		} catch (Exception e) {
		}
		
		Intent toSharrAct = new Intent(cordova.getActivity() , WXEntryActivity.class);
		toSharrAct.putExtra("title", title);
		toSharrAct.putExtra("content", content);
		toSharrAct.putExtra("url", url);
		toSharrAct.putExtra("imageUrl", imageUrl);
		
		cordova.getActivity().startActivity(toSharrAct);
		return true;
	}

}
