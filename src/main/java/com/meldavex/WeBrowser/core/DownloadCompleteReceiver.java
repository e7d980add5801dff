/*
 * On receiving a broadcast, looks up the browser's tracked download in DownloadManager. If the
 * download succeeded, it turns the download's local URI into a file path and hands that file to
 * the browser's APK installer; otherwise it shows a toast with the numeric status. It reads
 * downloadId and downloadManager from the browser, so both must be set before a broadcast arrives.
 */
package com.meldavex.WeBrowser.core;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

final class DownloadCompleteReceiver extends BroadcastReceiver {
	/** 所属浏览器 */
	final WeBrowser browser;
	/** 构造方法 */
	DownloadCompleteReceiver(WeBrowser b){
		this.browser=b;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		WeBrowser.log("BroadcastReceiver");
		//. 查询下载任务
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(browser.downloadId);
		Cursor cur = browser.downloadManager.query(query);//. 查看下载状态 
		// Only the first row is read; an empty result does nothing.
		if (cur.moveToFirst()) {
			//. 获取下载状态
			int statusIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);// status
			int status = cur.getInt(statusIndex);
			if (DownloadManager.STATUS_SUCCESSFUL == status){
				//. 拿到下载文件的路径 ...
				String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				File file = new File(Uri.parse(uriString).getPath());
				browser.installApk(file);//. 安装 ...
			}else {
				Toast.makeText(browser, "错误:"+cur.getInt(statusIndex), Toast.LENGTH_SHORT).show();//. 错误 ..
			}
		}
	}
}
