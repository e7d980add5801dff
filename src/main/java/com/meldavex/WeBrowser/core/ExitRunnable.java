/*
 * Finishes the browser activity, then ends the whole process with exit status zero.
 */
package com.meldavex.WeBrowser.core;

final class ExitRunnable implements Runnable {
	/** 所属浏览器 */
	final WeBrowser browser;
	/** 构造方法 */
	ExitRunnable(WeBrowser b){
		this.browser=b;
	}
	@Override
	public void run() {
		browser.finish();
		System.exit(0);
	}
}
