/*
 * On each change to SMS content, reads the body of the newest inbox message and passes it to
 * SMSReceiver.sendCode. The Handler given to the constructor decides which thread onChange runs
 * on.
 */
package com.jalvirex.mobile.account.receivers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * 短信库变化时读取收件箱最新一条短信的验证码
 */
public class SMSObserver extends ContentObserver {
    private Context mContext;

    public SMSObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Sorting by date descending makes the first row the most recent message.
        Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[] { "body" }, null, null, "date desc");
        // With no cursor there is nothing to read, so no code is sent.
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            SMSReceiver.sendCode(cursor.getString(0));
        }
        cursor.close();
    }
}
