/*
 * Handles page lifecycle, link interception and downloads for the browser's WebView. Page start
 * blocks network images and shows the loading dialog, and page finish or a load error unblocks
 * them, so images load only after the document itself. Mail, SMS, phone and one payment URL scheme
 * are handed to other apps, and any other URL stays in the WebView. Downloads go through the
 * browser's downloader with the server-host cookie, and the saved file is then opened with a MIME
 * type chosen from its name.
 */
package com.meldavex.WeBrowser.core;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.net.URLDecoder;

final class BrowserClient extends WebViewClient implements DownloadListener {
	/** 所属浏览器 */
	final WeBrowser browser;
	/** 构造方法 */
	BrowserClient(WeBrowser b){
		this.browser=b;
	}
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,long contentLength) {
		WeBrowser.log("WeBrowser onDownloadStart: "+url);
		// Cookies are read for the browser's server host over http, not for the download URL's own
		// host, so a download from another host still carries the server's cookies.
		String defaultPath = "http://"+browser.serverHost;
		String cookie = CookieManager.getInstance().getCookie(defaultPath);
		//. 检查URL文件名
		String defaultName = WeBrowser.getFileName(url,contentDisposition, mimetype);
		try {
			// Percent-decoding turns a name such as report%20v1.pdf into report v1.pdf; a stray %
			// that is not a valid escape makes decode throw, and the name is kept unchanged.
			defaultName=URLDecoder.decode(defaultName);
		} catch (IllegalArgumentException e) {
			// 文件名中的%不是编码，保持原样
		}
		//. 取真实的MimeType
		if(defaultName.indexOf(".doc")>0)		mimetype = "application/msword";
		else if(defaultName.indexOf(".xls")>0)	mimetype = "application/vnd.ms-excel";
		else if(defaultName.indexOf(".ppt")>0)	mimetype = "application/vnd.ms-powerpoint";
		else if(defaultName.indexOf(".pdf")>0)	mimetype = "application/pdf";
		else if(defaultName.indexOf(".txt")>0)	mimetype = "text/plain";
		else if(defaultName.indexOf(".html")>0)	mimetype = "text/html";
		else if(defaultName.indexOf(".jpg")>0)	mimetype = "image/jpeg";
		else if(defaultName.indexOf(".png")>0)	mimetype = "image/png";
		else if(defaultName.indexOf(".gif")>0)	mimetype = "image/gif";
		WeBrowser.log("onDownloadStart:" + url + ":"+ userAgent + ":" + contentDisposition + ":"+ mimetype + ":" + contentLength);
		File workFile = null;
		defaultName = WeBrowser.unicodeToUtf8(defaultName);
		// The downloader returns null when the file cannot be saved, and that is the only failure
		// checked here.
		workFile = browser.downloader.download(url, "WeBrowser/", defaultName, cookie, userAgent);
		if (workFile == null) {
			browser.showAlert("下载失败：无法保存文件，可能因为没有存储介质或权限。请关闭程序重新启动再试");
		} else {
			// 打开下载的文件
			try {
				// ACTION_VIEW with the chosen MIME type lets the system pick a viewer; if no
				// activity accepts it, startActivity throws and the alert names the file.
				Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
				openFileIntent.setDataAndType(Uri.fromFile(workFile), mimetype);
				browser.startActivity(openFileIntent);
			} catch (Exception e) {
				e.printStackTrace();
				browser.showAlert("您的手机无法打开该类型的文件："+ defaultName);
			}
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		WeBrowser.log("onPageFinished: " + url);
		// Images blocked in onPageStarted are released here, after stopProgress ends the loading
		// display.
		browser.stopProgress();
		WebSettings webSettings = browser.webView.getSettings();
		webSettings.setBlockNetworkImage(false);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		WeBrowser.log("onPageStarted: " + url);
		//.. 暂不加载网络图片
		WebSettings webSettings = browser.webView.getSettings();  
		webSettings.setBlockNetworkImage(true);
		browser.progressText.setText("");
		browser.loadingDialog.show();  
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
		WeBrowser.log("onReceivedError: " + failingUrl);
		// Images are unblocked here as well, so the block set in onPageStarted does not outlive a
		// failed page.
		browser.navigateBack();
		//.. 允许加载图片
		WebSettings webSettings = browser.webView.getSettings();  
		webSettings.setBlockNetworkImage(false);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true means the URL was handed to another app and the WebView does not load it;
		// false lets the WebView load it itself.
		WeBrowser.log("shouldOverrideUrlLoading 2: " + url);
		if (url.startsWith("mailto:")) { //打开邮箱程序
			String mailto = url.replaceFirst("mailto:", "").trim();
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("plain/text").putExtra(Intent.EXTRA_EMAIL,new String[] { mailto });
			browser.startActivity(email);
		} else if (url.startsWith("smsto:")) {
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			browser.startActivity(sms);
		} else if (url.startsWith("uppay://")) { //调用插件
			try {
				// The explicit component sends the intent to that one app; if it is absent,
				// startActivity throws and the toast asks the user to install it. The result
				// returns to the browser under request code 191.
				Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName componentName = new ComponentName("com.unionpay.uppay", "com.unionpay.uppay.PayActivity");
				intent.setComponent(componentName);
				browser.startActivityForResult(intent, 191);
			} catch (Exception e) {
				Toast.makeText(browser, "请先安装银联支付助手", Toast.LENGTH_LONG).show();
			}
		} else if (url.startsWith("tel:") || url.startsWith("sms:")) { //拨打电话
			// Both tel: and sms: open the dialer with the URL as data, unlike smsto:, which opens
			// a send screen.
			Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			browser.startActivity(tel);
		} else {
			return false;
		}
		return true;
	}
}
