/*
 * Dialog click listener that starts the APK download through the browser, whichever button was
 * pressed.
 */
package com.meldavex.WeBrowser.core;

import android.content.DialogInterface;

final class ReloadClickListener implements DialogInterface.OnClickListener {
	/** 所属浏览器 */
	final WeBrowser browser;
	/** 构造方法 */
	ReloadClickListener(WeBrowser browser){
		this.browser=browser;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
        this.browser.downLoadApk();
	}

}
