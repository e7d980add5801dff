/*
 * Checks a URL's response status off the main thread and posts the result to the browser's
 * handler. A not-found status gives 404, and any other status gives 200 with the URL under openurl
 * so the handler loads it.
 */
package com.meldavex.WeBrowser.core;

import android.os.Bundle;
import android.os.Message;

import java.net.HttpURLConnection;

final class UrlCheckRunnable implements Runnable {
	/** 所属浏览器 */
	final WeBrowser browser;
	/** 访问路径 */
	final String url;
	/** 构造方法 */
	UrlCheckRunnable(WeBrowser b,final String url) {
		this.browser = b;
		this.url = url;
	}

	@Override
	public void run() {
		Message msg = new Message();  
		if (WeBrowser.getResponseStatus(url) == HttpURLConnection.HTTP_NOT_FOUND){
			msg.what=404; //. 网页加载失败
		}else{
			Bundle bdl = new Bundle();  
			bdl.putString("openurl",url);  
		    msg.setData(bdl);  
			msg.what=200; //. 网页加载成功 ...
		}  
		browser.handler.sendMessage(msg);  
	}
}
