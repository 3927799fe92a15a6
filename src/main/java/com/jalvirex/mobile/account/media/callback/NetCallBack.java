/*
 * Builds a new Apache HttpClient on each call, with a 10-second connect timeout and a 30-second
 * socket read timeout.
 */
package com.jalvirex.mobile.account.media.callback;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetCallBack {
    /* 连接超时 */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    /* 读取超时 */
    private static final int READ_TIMEOUT = 30 * 1000;

    public HttpClient getHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
        // The socket timeout limits each wait for incoming data, not the whole response.
        HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
        return new DefaultHttpClient(params);
    }
}
