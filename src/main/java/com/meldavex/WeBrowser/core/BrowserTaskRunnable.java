/*
 * Runs the browser's version check when executed, on whatever thread runs it.
 */
package com.meldavex.WeBrowser.core;

final class BrowserTaskRunnable implements Runnable {
	/** 所属浏览器 */
	final WeBrowser browser;
	/** 构造方法 */
	BrowserTaskRunnable(WeBrowser b){
		this.browser=b;
	}
	@Override
	public void run() {
		//1、检查版本
		browser.checkVersion();
	}
}
