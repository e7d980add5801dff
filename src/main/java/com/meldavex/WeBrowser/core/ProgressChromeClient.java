/*
 * Reports WebView load progress to the activity's title bar, scaling 0–100 to the 0–10000 range
 * setProgress takes (e.g. 45 becomes 4500), and stops the browser's progress display when loading
 * reaches 100.
 */
package com.meldavex.WeBrowser.core;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ProgressChromeClient extends WebChromeClient {
	/** 所属浏览器 */
	final WeBrowser browser;
	/** 构造方法 */
	ProgressChromeClient(WeBrowser b){
		this.browser=b;
	}
	@Override
	public void onProgressChanged(WebView view, int progress) {
		browser.activity.setTitle(R.string.net_loading);
		if (progress==100){
			browser.stopProgress();
		}
		browser.activity.setProgress(progress * 100);
	}
}
