/*
 * Compares the server's latest version code with the installed versionCode and, when it is
 * greater, offers an update dialog. Accepting opens a progress dialog and starts a background
 * thread that downloads the APK to the external download directory. The thread reports progress,
 * completion and failure through mHandler, which updates the bar, dismisses the dialog and, on
 * completion, installs the file only if its package name and signing certificates match the
 * running app. These steps share instance fields such as mContext, url, newVersion, mSavePath,
 * filename and progress, so execute must run first to fill them.
 */
package com.jalvirex.mobile.account.phonegap.plugins;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirex.mobile.account.R;
import com.jalvirex.mobile.account.base.utils.StringHelper;
import com.jalvirex.mobile.account.media.callback.NetCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Plugin
 */

public class UpdateManagerPlugin extends CordovaPlugin {
	
	/* 下载中 */
    private static final int DOWNLOAD = 1;
    /* 下载结束 */
    private static final int DOWNLOAD_FINISH = 2;
    
    /**
     * Sent when the thread throws or external storage is not mounted; the handler shows the same
     * timeout toast in both cases.
     */
    private static final int DOWNLOAD_FAIL = 3;
    /**
     * Set by getWidthHeigh from the default display and used to make each dialog 100 pixels
     * narrower than the screen.
     */
    int screenWidth;
    int screenHeigh;
    private String mSavePath;
    /* 记录进度条数量 */
    private int progress;
    /* 更新进度条 */
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;
    
    ProgressDialog loading;
    
    /**
     * Filled by execute. lowestVersion and firstEnforcement are read only by showNoticeDialog, and
     * all of these are parsed as decimal integers.
     */
    private String ifUpdate, newVersion="",lowestVersion,firstEnforcement;//是否更新 版本号 强制版本号 是否第一次强制标志
    
    private String filename;
    
    private String version;
    private String url;//请求地址

    private Context mContext;
    File apkFile;

    
	/**
	 * The action name is ignored. All four keys are required, because getString throws for a
	 * missing key; the error is then reported and true is still returned. For example,
	 * versionLatest "25" with installed versionCode 24 shows the dialog, while "24" shows nothing
	 * and sends no callback.
	 */
	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
			JSONObject datas;
			try {
				datas = data.getJSONObject(0);
				// Must be set before showUpdateDialog and getVersionCode, which both use it.
				mContext = cordova.getActivity();
				url = datas.getString("url");
				newVersion = datas.getString("versionLatest");
				lowestVersion = datas.getString("versionLowest");
				firstEnforcement = datas.getString("firstEnforcement");

				// These checks run after getString, so they catch empty values, not missing keys.
				if (StringHelper.isEmpty(url)) {
					callbackContext.error("参数[0]:地址不能为空");
					return false;
				} 
				if (StringHelper.isEmpty(newVersion)) {
					callbackContext.error("参数[1]:最新版本号不能为空");
					return false;
				} 
				//判断新的版本号大于当前版本
				if(Integer.valueOf(newVersion)>getVersionCode()){
					showUpdateDialog();
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
				callbackContext.error("参数错误:" + e1.getMessage());
			}
        return true;
	}

    /**
     * 显示更新对话框
     */
    private void showUpdateDialog() {
    	//创建自定义的dialog对象
        final Dialog dialog = new Dialog(mContext,android.R.style.Theme_Translucent_NoTitleBar);// 创建自定义样式dialog
        // setContentView must precede findViewById, which searches the inflated layout.
        dialog.setContentView(R.layout.dialog_update);// 设置布局
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        String versionText = newVersion + "\n";
        TextView message = dialog.findViewById(R.id.dialog_message);
        message.setText("版本号："+versionText);
        Button btnOkUpdate = dialog.findViewById(R.id.dialog_ok);
        btnOkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                	showDownloadDialog();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }
        });
        Button btnCancelUpdate = dialog.findViewById(R.id.dialog_cancel);
        btnCancelUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The attributes are changed after show, giving a width of screen width minus 100, for
        // example 980 on a 1080-pixel display.
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        //获取屏幕宽度，设置dialog的宽度为屏幕宽度-100
        getWidthHeigh();
        lp.width = screenWidth - 100; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lp);
    }
    
    /**
    * 显示下载进度对话框
    */
    private void showDownloadDialog() throws IllegalAccessException, NoSuchFieldException {
        
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("正在更新");
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.ui_softupdate_progress, null);
        mProgress = v.findViewById(R.id.update_progress);
        builder.setView(v); // 设置AlertDialog 对话框的视图
        mDownloadDialog = builder.create();
        // Non-cancelable, so it stays open until mHandler dismisses it on finish or failure.
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();
        
        Window dialogWindow = mDownloadDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        //获取屏幕宽度，设置dialog的宽度为屏幕宽度-100
        getWidthHeigh();
        lp.width = screenWidth - 100; // 宽度
        dialogWindow.setAttributes(lp);
        // The download starts only after mDownloadDialog and mProgress exist, because mHandler
        // dereferences both.
        downloadApk();
    }

	
    /**
     * 下载apk文件 
     * @throws NoSuchFieldException 
     * @throws IllegalAccessException 
     */
    private void downloadApk() throws IllegalAccessException, NoSuchFieldException{
        // 启动新线程下载软件
        new downloadApkThread().start();
    }
    

    /**
     * Bound to the looper of the thread that creates the plugin; the download thread reaches the
     * views only by posting these messages.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DOWNLOAD:
            	//更新进度
                mProgress.setProgress(progress);
                break;
            case DOWNLOAD_FINISH:
                //取消下载对话框显示
            	mDownloadDialog.dismiss();
                installApk();
                break;
            case DOWNLOAD_FAIL:
                Toast.makeText(mContext, "请求超时,程序下载失败", Toast.LENGTH_LONG).show();
                mDownloadDialog.dismiss();
                break;
            }
        }
    };
    /**
     * 下载文件线程
     * 
     */
    public class downloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                //判断SD卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
                    // 获得存储卡的路径
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    // Files go to a download folder under external storage, and mkdir creates only
                    // that last level.
                    mSavePath = sdpath + "download/";
                    File file = new File(mSavePath);
                    // 判断文件是否存在
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // 拼接保存到文件的路径
                    filename = newVersion + url.substring(url.lastIndexOf("/")+1);
                    apkFile = new File(mSavePath, filename);
                    // Opening the stream truncates any existing file of that name, so count, read
                    // from the file length, starts at 0.
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    // 创建一个缓冲区
                    byte[] buf = new byte[1024 * 4];
                    // 用于记录当前读取的总长度
                    int count = (int) apkFile.length();
                    HttpGet request = new HttpGet(url);
                    HttpClient httpClient = new NetCallBack().getHttpClient();
                    HttpResponse response = httpClient.execute(request);
                    // totalLength adds the reported content length to count. With count 0 and a
                    // 4000000-byte body, the first 4096-byte read gives progress (4096 / 4000000)
                    // * 100, truncated to 0.
                    int totalLength = (int) (count + response.getEntity().getContentLength());
                    // 响应没有内容时直接结束
                    if(response.getEntity().getContentLength() == 0){
                    	fos.close();
                    	mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                    	return;
                    }
                    InputStream is = response.getEntity().getContent();
                    // 获取response中内容
                    while (true) {
                        // 读取内容到缓冲区
                        int numread = is.read(buf);
                        count += numread;
                        // 计算比例
                        progress = (int) (((float)count / totalLength) * 100);
                        // 发消息到mHandler 更新progress
                        mHandler.sendEmptyMessage(DOWNLOAD);
                        // A read of zero or fewer bytes ends the loop and posts DOWNLOAD_FINISH;
                        // otherwise the bytes read are appended to the file.
                        if (numread <= 0) {
                            // 下载完成-通知安装
                        	mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                        	fos.flush();
                            fos.close();                                  
                            is.close();
                            break;
                        }
                        // 写到FileOutput中
                        fos.write(buf, 0, numread);
                    }
                } else {
                    // 没有SD卡时同样结束下载对话框
                    mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                }
            }catch (Exception e) {
                // Any exception, such as a network error or an unwritable path, ends the thread
                // with DOWNLOAD_FAIL, and a partly written file stays in place.
                mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
            }
        }
    }


    /**
     * 安装APK
     * 
     */
    private void installApk() {
        // The path is rebuilt from mSavePath and filename, which the download thread sets, so this
        // runs only after that thread has posted completion.
        File apkfile = new File(mSavePath, filename);
        if (!apkfile.exists()) {
            return;
        }
        // A file whose package or signatures differ is deleted and nothing is installed, with no
        // message to the user.
        if (!isFromSameSigner(apkfile)) {
            apkfile.delete();
            return;
        }
     
        // 通过Intent安装APK文件
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(i);
    }

    
    /**
     * 校验APK的包名和签名与当前应用一致
     */
    private boolean isFromSameSigner(File apk) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // Rejects an archive that cannot be parsed, has no signatures, or has a package name
        // different from this app's.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) {
                return false;
            }
            // The certificate sets are compared without regard to order, so one extra or missing
            // signature on either side fails the check.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Dialog noticeDialog;


    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog() {
        // 构造对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件升级");
        // Forced mode applies when the installed versionCode is below lowestVersion or
        // firstEnforcement is 0. For example, installed 20 with lowest 22 is forced, while
        // installed 23 with lowest 22 and firstEnforcement 1 is not.
        if(getVersionCode()<Integer.valueOf(lowestVersion)||Integer.valueOf(firstEnforcement)==0)	
        {
        	builder.setMessage("当前版本过低，请升级后再使用！");
        }else if(getVersionCode()>=Integer.valueOf(lowestVersion))
        {
        	builder.setMessage("检测到新版本,是否更新?");
        }
        // 更新
        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 显示下载对话框
                try {
					showDownloadDialog();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
            }
        });
       
        // 非强制升级时才显示忽略按钮
        if(Integer.valueOf(lowestVersion)<=getVersionCode()&&Integer.valueOf(firstEnforcement)!=0)
        {
        	builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();	
    				}
    			});
        }

        noticeDialog = builder.create();
        // In forced mode, cancelling the dialog finishes the hosting activity instead of returning
        // to it.
        if(Integer.valueOf(lowestVersion)>getVersionCode()||Integer.valueOf(firstEnforcement)==0)
        {
        	noticeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			   @Override
	    			   public void onCancel(DialogInterface dialog) {
	    				   // 点击返回键时退出应用程序
	    				   cordova.getActivity().finish();
	    			   }
    			   });
        }
        // 显示对话框
        
        noticeDialog.setCanceledOnTouchOutside(false);
        noticeDialog.show();
    }

    /*** 
     *  获取应用版本号 
     * @return  当前应用的版本号 
     */
	private int getVersionCode() {
		// Returns 0 if the package lookup fails, so any positive latest version then counts as
		// newer.
		int versionCode = 0;
		try {
			versionCode=mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

    /**
     * Writes the pixel size into screenWidth and screenHeigh instead of returning it; callers read
     * screenWidth right after the call.
     */
    private void getWidthHeigh() {
        DisplayMetrics dm = new DisplayMetrics();
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeigh = dm.heightPixels;
    }

}
