/*
 * Runs on the handler's thread and turns numbered messages from background work into browser
 * actions. These are: load a checked URL, report a failed check, flag an update, reload, report a
 * failed update download, hide the splash screen, or clear the pending-exit flag. Unknown codes
 * are ignored.
 */
package com.meldavex.WeBrowser.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.Toast;

final class BrowserHandler extends Handler {
	/** 所属浏览器 */
	final WeBrowser browser;
	BrowserHandler(WeBrowser b){
		this.browser=b;
	}
	@Override
	public void handleMessage(Message msg)  
    {    
        WeBrowser.log("handleMessage");
        super.handleMessage(msg);
        Bundle b;
        switch(msg.what)
        {
        case 200:  //. 网页加载成功
           b = msg.getData(); //. 访问url
           // Code 200 carries the URL under the key openurl, as UrlCheckRunnable sets it.
           String url =b.getString("openurl");
           browser.webView.loadUrl(url);
           break;
        case 404:  //. 网页加载失败
            Toast.makeText(browser, "加载失败 ！", Toast.LENGTH_LONG).show();
            break;
        case 1001:  //. 有新版本
        	browser.updateAvailable=true;
           break;
        case 1002:  //. 重新加载页面
        	browser.loadUrl();
           break;
        case 1003:
        	Toast.makeText(browser.getApplicationContext(), "下载新版本失败:"+browser.serverHost, Toast.LENGTH_LONG).show();  
        	browser.loadUrl();
            break;
        case 1004:
        	// The splash is faded and hidden, and push binding started, only when the fade
        	// animation exists; otherwise this message does nothing.
        	if (null!=browser.alphaGoneAnimation){
        		LinearLayout layout = browser.findViewById(R.id.splashscreen);
        		layout.startAnimation(browser.alphaGoneAnimation);
        		layout.setVisibility(android.view.View.GONE);
        		//.. 启动消息推送服务
        		browser.bindPushService();
        	}
        	break;
        case 1005:  //. 取消退出等待
        	browser.exitPending=false;
        	break;
        }
    }
}
