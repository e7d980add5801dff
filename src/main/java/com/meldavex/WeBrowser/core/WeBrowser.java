package com.meldavex.WeBrowser.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WeBrowser extends Activity implements View.OnClickListener {
	// 用于记录用户选择的是哪个子菜单
	private int selectedMenuGroup;
	/**
	 * Index i holds the footer button for menu group i + 1; an entry stays null when that group
	 * has no "_n" name resource.
	 */
	private Button[] menuButtons;
	private LinearLayout footBar;

	final Activity activity = this;

	/**
	 * Host, optionally with a port, used in every URL built here; onCreate overwrites it from
	 * preferences, and "" is treated as not configured.
	 */
	String serverHost = "";
	private String currentVersion = "";

	private String webrowserSid = null;
	boolean splashHidden = false;
	boolean unusedFlag = false;
	/**
	 * Set by the first Back press at the root page, while a second press with it still true exits
	 * the process; message 1005 is posted 2 s after it is set.
	 */
	boolean exitPending = false;
	/**
	 * Checked once in hiddenSplash, which clears it before showing the update dialog, so the
	 * dialog appears at most once per set.
	 */
	boolean updateAvailable = false;

	/**
	 * Non-null when resource "no_footBar" exists; it hides the footer and stops group menus from
	 * being built.
	 */
	String noFootBar = null;

	Thread workerThread = null;

	TextView progressText = null;

	LoadingDialog loadingDialog;

	HttpDownloader downloader;

	WebView webView;
	BrowserClient webClient = null;

	Animation alphaGoneAnimation = null;
	private Animation splashAnimation;

	DownloadManager downloadManager;
	/**
	 * The id returned by DownloadManager.enqueue for the update APK.
	 */
	long downloadId;

	Handler handler = new BrowserHandler(this);

	BroadcastReceiver downloadReceiver = new DownloadCompleteReceiver(this);

	/**
	 * 读取子菜单的个数
	 * 
	 * @param menuType
	 * @return
	 */
	private int readMenuCount(int menuType) {
		WeBrowser.log("rIntField");
		try {
			// The count lives in resource menu_<type>_0, for example menu_2_0 = "3"; a missing or
			// non-numeric value gives 0, so no items are built.
			return Integer.parseInt(readMenuString(menuType, 0, null));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 读取子菜单项资源模板文本
	 * 
	 * @param menuType
	 * @param index
	 * @param suffix
	 * @return
	 */
	private String readMenuString(int menuType, int index, String suffix) {
		WeBrowser.log("rStringField");
		String result = null;
		try {
			String id = null;
			// For example (0, 2, "n") gives "menu_0_2_n" and (0, 0, null) gives "menu_0_0"; ids
			// ending in "_u" are expanded to full URLs by getStringResource.
			if (suffix == null) {
				id = "menu_" + menuType + "_" + index;
			} else {
				id = "menu_" + menuType + "_" + index + "_" + suffix;
			}
			result = getStringResource(id);
			WeBrowser.log(id + "<|||||||||---|||||||||||||||||||||||||||||||||||||||||||>" + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 选择菜单后的回调方法
	 */
	@Override
	public void onClick(View v) {
		WeBrowser.log("onClick");
		// A view that is no button leaves selectedMenuGroup unchanged, and it is usually 0 after
		// the last onPrepareOptionsMenu, which shows the default menu.
		for (int i = 0; i < menuButtons.length; i++) {
			if (v == menuButtons[i]) {
				selectedMenuGroup = i + 1;
			}
		}
		// 显示菜单
		openOptionsMenu();
	}

	/**
	 * 屏幕切换时方法
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		WeBrowser.log("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		WeBrowser.log("onCreate");
		// 获取应用服务器IP
		serverHost = getResources().getString(R.string.server3g);
		// 获取应用版本号
		currentVersion = getResources().getString(R.string.versionCode);

		super.onCreate(savedInstanceState);
		// 从配置文件中获取应用服务器IP
		String server3g = getStringResource("server3g");
		WeBrowser.log("loadDat");
		SharedPreferences shareDat = getSharedPreferences("shareDat",
				Context.MODE_PRIVATE);
		// A host saved in preferences overrides the resource default read just above.
		serverHost = shareDat.getString("server3g", server3g);

		// Window features must be requested before setContentView, which is why both
		// requestFeature calls come first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);// 设置窗口的模式
		// 切换系统画面（显示）
		String no_headBar = getStringResource("no_headBar");
		if (no_headBar != null)
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);// 设置为无标题栏

		setContentView(R.layout.main);// 设置画面的内容

		webrowserSid = getStringResource("webrowser_sid");

		downloader = new HttpDownloader(this);
		progressText = findViewById(R.id.progresstxt);

		if (no_headBar != null) {
			ImageView headBar = findViewById(R.id.headBar);// 取得头图对象
			headBar.setVisibility(View.GONE);// 设置不可见
		}

		noFootBar = getStringResource("no_footBar");
		if (noFootBar != null) {
			LinearLayout footBar = findViewById(R.id.footBar);// 取得导航条
			footBar.setVisibility(View.GONE);// 设置不可见
		}

		// WebView 中显示网页
		webView = findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();// 获取设置对象

		String versionName = getStringResource("versionName");
		// The app marker and version are appended to the stock user agent rather than replacing
		// it.
		webSettings.setUserAgentString(webSettings.getUserAgentString()
				+ " Timewe WeBrowser " + versionName);

		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptEnabled(true);// 支持js
		webSettings.setSupportZoom(true);// 设置支持缩放
		webSettings.setBuiltInZoomControls(true);// 设置内置的缩放控件
		webSettings.setLoadWithOverviewMode(true);// 打开页面时，自适应屏幕
		webSettings.setUseWideViewPort(true);// 打开页面时，自适应屏幕
		webView.requestFocusFromTouch();// 当通过触摸屏幕时请求视图的焦点
		loadingDialog = new LoadingDialog(WeBrowser.this, "加载中 ...");
		// 设置加载动画过程中首尾透明
		webView.setBackgroundColor(Color.TRANSPARENT);

		webView.setWebChromeClient(new ProgressChromeClient(this));
		webClient = new BrowserClient(this);
		webView.setDownloadListener(webClient);// 解决下载问题
		webView.setWebViewClient(webClient);

		LinearLayout splashscreen = findViewById(R.id.splashscreen);// 获取启动页面对象
		getStringResource("no_nostartimage");// 取得没有广告图片的标志
		alphaGoneAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_gone);
		splashAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_action);
		splashscreen.startAnimation(splashAnimation);// 将上面设置的启动动画定义叠加在启动页面对象上。

		WeBrowser.log("isNewOrPushin");
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		boolean newOrPushin = false;
		boolean startPushService = false;
		WeBrowser.log("isNetOK");
		// 判断网络是否连接
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		// Connecting counts as online, so a link that is still coming up does not trigger the
		// offline exit.
		boolean isNetOk = activeNetInfo != null
				&& activeNetInfo.isConnectedOrConnecting();

		// When offline, navigateBack closes the app after 5 s if there is no history, yet the push
		// service is still started.
		if (!isNetOk) {
			Toast.makeText(this, "请在连网后开启应用 ！", Toast.LENGTH_LONG).show();
			navigateBack();
			startPushService = true;
		} else if (bundle == null || bundle.getString("pushbundleused") == null) {
			// 判断是否由push通知启动，如是则打开通知指定的页面
			if (bundle != null) {
				String sid = bundle.getString("sid");
				String page = bundle.getString("page");
				String url = bundle.getString("url");
				intent.putExtra("pushbundleused", "true");
				if (sid != null && page != null || url != null) {
					if (url == null) {
						url = "http://" + serverHost + "/" + sid
								+ "/_webrowser_page" + page + ".wml";
					}
					openHomePage(url);
					newOrPushin = true;
				}
			}

			if (!newOrPushin) {
				if ("".equals(serverHost)) {
					showAlert("请先访问菜单指定移动OA服务地址");
				} else {
					openHomePage("http://" + serverHost + "/" + webrowserSid
							+ "/_webrowser_page3.wml");
				}
				startPushService = true;
			}
		}

		// A launch from a push notification that opens a page leaves this false, so the service is
		// only checked on offline or normal launches.
		if (startPushService) {// 打开push服务
			bindPushService();

			new Thread(new BrowserTaskRunnable(this)).start();
		}

	}

	/**
	 * 启动消息推送服务（未运行时）
	 */
	final void bindPushService() {
		// Cutting at the last ".WeBrowser" turns com.meldavex.WeBrowser.core.WeBrowser into
		// com.meldavex.WeBrowser.core.PushService.
		String className = this.getClass().getName();
		String pushServiceName = className.substring(0,
				className.lastIndexOf(".WeBrowser"))
				+ ".PushService";

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 30 running services are checked; if it is not found among them,
		// startService sends another onStartCommand, which replaces the service's PushClient.
		List<RunningServiceInfo> services = manager.getRunningServices(30);
		boolean serviceIsStarted = false;
		for (int i = 0; i < services.size(); i++) {
			if (pushServiceName.equals(services.get(i).service
					.getClassName())) {
				serviceIsStarted = true;
				break;
			}
		}
		if (!serviceIsStarted) {
			Intent pushIntent = new Intent(WeBrowser.this,
					PushService.class);
			Bundle data = new Bundle();
			data.putString("sid", webrowserSid);
			data.putString("svr", serverHost);
			pushIntent.putExtras(data);
			startService(pushIntent);
		}
	}

	/**
	 * 创建菜单项
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		WeBrowser.log("onCreateOptionsMenu");
		// 删除已经存在的菜单项
		menu.clear();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 实现双击返回键退出功能
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;

		WeBrowser.log("onKeyDown");
		// 判断是否点击返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Page history is consumed before the double-press exit logic applies.
			if (webView.canGoBack()) {
				// 回退
				webView.goBack();

			} else {
				// 第一次退出系统操作
				WeBrowser.log("twiceClkExitInf");
				if (!exitPending) {
					// 设置成true重置为准备退出状态
					exitPending = true;
					// 显示提示语句
					Toast.makeText(getApplicationContext(), "再按一次退出程序",
							Toast.LENGTH_LONG).show();

					Message msg = new Message();
					msg.what = 1005;
					handler.sendMessageDelayed(msg, 2000);

				} else {
					// 退出
					finish();
					// 完全关闭应用
					System.exit(0);
				}
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * 选择菜单后的回调方法
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		WeBrowser.log("onOptionsItemSelected");
		if (item.getGroupId() == 0) {
			switch (item.getItemId()) {
			case 1:
				webView.reload();
				break;
			case 2:
				finish();
				// 完全关闭应用
				System.exit(0);
				break;
			case 3:
				// 判断是否能前进
				if (webView.canGoForward()) {
					// 前进
					webView.goForward();
				}
				break;
			case 4:
				// 退出
				finish();
				break;
			}
		} else {
			// 获得的是URL地址
			String url = readMenuString(item.getGroupId(), item.getItemId(),
					"u");
			webView.loadUrl(url);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 创建二级菜单项
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		WeBrowser.log("onPrepareOptionsMenu");
		menu.clear();
		// Group 0 means the menu was opened without a footer button, so only refresh and exit are
		// offered.
		if (selectedMenuGroup == 0) {
			// 二级菜单一：webview刷新和退出
			menu.add(0, 1, 1, "刷新");
			menu.add(0, 2, 2, "退出");
		} else if (noFootBar == null) {
			// Type "u" loads menu_0_<group>_u at once and adds no items; type "m" lists
			// menu_<group>_<i>_n for i from 1 to the group's count.
			String menuType = readMenuString(0, selectedMenuGroup, "t");
			if (menuType != null) {
				// 处理菜单类型是u的情况
				if ("u".equals(menuType)) {
					webView.loadUrl(readMenuString(0, selectedMenuGroup, "u"));
				// 处理菜单类型是m的情况
				} else if ("m".equals(menuType)) {
					int menuCount = readMenuCount(selectedMenuGroup);
					// 遍历加载菜单列表中的所有子菜单项
					for (int i = 0; i < menuCount; i++) {
						String itemName = readMenuString(selectedMenuGroup,
								i + 1, "n");
						if (itemName != null) {
							menu.add(selectedMenuGroup, i + 1, i + 1, itemName);
						}
					}
				}
			}
		}

		// Reset so the next menu opened without a footer button shows the default items.
		selectedMenuGroup = 0;

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		WeBrowser.log("onResume");
		super.onResume();
	}

	public static void log(String msg) {
		Log.d("WEBROWSER", msg);
	}

	static void loginMain() {
		WeBrowser.log("LoginMain");
	}

	/**
	 * 隐藏启动画面，必要时提示版本升级
	 */
	void hiddenSplash() {
		WeBrowser.log("hiddenSplash");
		loadingDialog.hide();
		if (updateAvailable) {
			updateAvailable = false;
			showUpdateDialog();
		}
		Message msg = new Message();
		msg.what = 1004;
		// Message 1004 is posted 3 s after the splash is hidden.
		handler.sendMessageDelayed(msg, 3000);
		activity.setTitle(R.string.app_name);
		progressText.setText("");
		// After this, stopProgress only hides the dialog, and the footer buttons below are added
		// just once.
		splashHidden = true;
		if (noFootBar == null) {
			addMenuButtons();
		}
	}

	/**
	 * 页面加载完成：关闭加载对话框，恢复标题；首次加载完成时隐藏启动画面
	 */
	void stopProgress() {
		// The first completed load goes through hiddenSplash; later loads just hide the dialog and
		// restore the title.
		if (!splashHidden) {
			hiddenSplash();
		} else {
			loadingDialog.hide();
			activity.setTitle(R.string.app_name);
		}
	}

	/**
	 * 重新加载页面
	 */
	void loadUrl() {
		webView.reload();
	}

	private void showUpdateDialog() {
		WeBrowser.log("showUpdataDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("版本升级");
		builder.setMessage("最新版本发布，建议立即更新");
		builder.setPositiveButton("确定", new ReloadClickListener(this));
		builder.setNegativeButton("取消", new DismissClickListener(this));
		builder.create().show();
	}

	/**
	 * 取得xml内定义的资源
	 * 
	 * @param id
	 * @return
	 */
	private String getStringResource(String id) {
		WeBrowser.log("getString");
		String resultStr = null;
		Resources resources = getResources();
		int iString = resources.getIdentifier(id, "string", getPackageName());

		// getIdentifier returns 0 for an unknown name, so a missing resource yields null.
		if (iString > 0) {
			resultStr = resources.getString(iString);
			if (resultStr != null) {
				if (id.indexOf("_u") == id.length() - 2
						|| id.indexOf("_url") == id.length() - 4) {
					resultStr = "http://" + serverHost + "/" + webrowserSid
							+ "/" + resultStr;
				}
			}
		}
		return resultStr;
	}

	final void navigateBack() {
		// 所在页不是第一页则返回
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			// 结束Activity和进程
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
					// 完全关闭应用
					System.exit(0);
				}

			}, 5000);

		}
	}

	@SuppressLint("DefaultLocale")
	static String unicodeToUtf8(String unicode) {
		WeBrowser.log("Unicode2Utf8");
		byte[] gb = unicode.getBytes();
		byte[] utf8 = new byte[gb.length];
		int i = 0;
		int j = 0;
		while (true) {
			if (i >= gb.length)
				break;
			int b = gb[i] & 0xff;
			if (b < 128) {
				utf8[j] = gb[i];
				i++;
				j++;
				continue;
			}
			if (i + 1 >= gb.length)
				break;
			int nb = gb[i + 1] & 0xff;
			if (b == 194 && nb >= 128 && nb <= 191) {
				utf8[j] = gb[i + 1];
				i += 2;
				j++;
				continue;
			}
			if (b == 195 && nb >= 128 && nb <= 191) {
				utf8[j] = (byte) (nb + 64);
				i += 2;
				j++;
				continue;
			}
			break;
		}
		// Only the j bytes produced are kept, so input after an unhandled byte is dropped.
		byte[] utf8str = new byte[j];
		System.arraycopy(utf8, 0, utf8str, 0, j);
		try {
			return new String(utf8str, "UTF-8");
		} catch (Exception e) {
			// If UTF-8 decoding throws, the input is returned unchanged.
			return unicode;
		}
	}

	/**
	 * 添加二级菜单
	 */
	final void addMenuButtons() {
		WeBrowser.log("addmenu0");
		footBar = findViewById(R.id.footBar);
		int menuCount = readMenuCount(0);
		menuButtons = new Button[menuCount];
		for (int i = 1; i < menuCount + 1; i++) {
			String itemName = readMenuString(0, i, "n");
			if (itemName != null) {
				menuButtons[i - 1] = new Button(this);
				menuButtons[i - 1].setText(itemName);
				menuButtons[i - 1].setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
						1.0f));
				footBar.addView(menuButtons[i - 1]);
			}
		}
		// A separate pass skips the null slots left for groups without a name.
		for (int i = 0; i < menuButtons.length; i++) {
			if (menuButtons[i] != null)
				menuButtons[i].setOnClickListener(this);
		}

	}

	public final void checkVersion() {
		WeBrowser.log("CheckVersionTask");
		try {
			webrowserSid = getResources().getString(R.string.webrowser_sid);

			String versionString = "http://" + serverHost + "/" + webrowserSid
					+ "/webrowserapkver/WeBrowser";

			// 检查版本用的连接
			URL url = new URL(versionString);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(5 * 1000);
			InputStream inputStream = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					inputStream, "utf-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			inputStream.close();
			String webrowserVer = sb.toString();

			// The response is expected like "{ver:12}", and the value is taken from the first ':'
			// to the first '}'. "-1" or the current version does nothing, another value posts
			// 1001, and a malformed body or any exception posts 1002.
			int start = webrowserVer.indexOf("{");
			int conPoint = webrowserVer.indexOf(":");
			int end = webrowserVer.indexOf("}");
			if (start < 0 || conPoint <= start || end <= conPoint) {
				Message msg = new Message();
				msg.what = 1002;
				handler.sendMessage(msg);
				return;
			}
			webrowserVer = webrowserVer.substring(conPoint + 1, end);
			if ("-1".equals(webrowserVer)) {
				WeBrowser.log("LoginMain");
			} else if (webrowserVer.equals(currentVersion)) {
				WeBrowser.log("LoginMain");
			} else {
				Message msg = new Message();
				msg.what = 1001;
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 1002;
			handler.sendMessage(msg);
			e.printStackTrace();
		}
	}

	/**
	 * Group 1 captures an optional opening quote and \1 requires the same closing quote, so
	 * 'attachment; filename="a.pdf"' yields a.pdf in group 2.
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile(
			"attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
			Pattern.CASE_INSENSITIVE);

	private static String extractFileName(final String contentDisposition) {
		try {
			final Matcher matcher = FILENAME_PATTERN.matcher(contentDisposition);
			if (matcher.find()) {
				return matcher.group(2);
			}
		} catch (IllegalStateException e) {
			// This function is defined as returning null when it can't parse
			// the header
		}

		return null;
	}

	@SuppressLint("SimpleDateFormat")
	public static final String getFileName(String url, String contentDisposition, String mimeType) {
		String filename = null;

		if (contentDisposition != null) {
			filename = extractFileName(contentDisposition);
			if (filename != null) {
				// Any path in the header value is stripped, keeping only the part after the last
				// '/'.
				int index = filename.lastIndexOf('/') + 1;
				if (index > 0) {
					filename = filename.substring(index);
				}
			}
		}

		// 没有contentdisposition时，交给下面根据url解析
		if (filename == null) {
			String decodedUrl = Uri.decode(url);
			if (decodedUrl != null) {
				// The query is removed and a URL ending in '/' gives no name, so ".../files/?x=1"
				// falls back to "downloadfile".
				int queryIndex = decodedUrl.indexOf('?');
				if (queryIndex > 0) {
					decodedUrl = decodedUrl.substring(0, queryIndex);
				}
				if (!decodedUrl.endsWith("/")) {
					int index = decodedUrl.lastIndexOf('/') + 1;
					if (index > 0) {
						filename = decodedUrl.substring(index);
					}
				}
			}
		}

		// 为上边两个方法都没有解析到文件名的情况，自定义
		if (filename == null) {
			filename = "downloadfile";
		}

		// 文件名以 . 作为后缀分隔符
		int dotIndex = filename.indexOf('.');
		String extension = null;
		if (dotIndex < 0) {
			// 根据MimeType推断扩展名
			if (mimeType != null) {
				extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
				if (extension != null) {
					extension = "." + extension;
				}
			}
			if (extension == null) {
				// For text types with no known mapping, "text/html" gives ".html" and other text
				// gives ".txt"; anything else gives ".bin".
				if (mimeType != null && mimeType.toLowerCase().startsWith("text/")) {
					if (mimeType.equalsIgnoreCase("text/html")) {
						extension = ".html";
					} else {
						extension = ".txt";
					}
				} else {
					extension = ".bin";
				}
			}
		} else {
			if (mimeType != null) {
				// Compare the last segment of the extension against the mime
				// type.
				// If there's a mismatch, discard the entire extension.
				int lastDotIndex = filename.lastIndexOf('.');
				String typeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(lastDotIndex + 1));
				// When the extension implies a different type, the MIME type wins: "report.html"
				// served as application/pdf becomes "report.pdf".
				if (typeFromExt != null && !typeFromExt.equalsIgnoreCase(mimeType)) {
					extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					if (extension != null) {
						extension = "." + extension;
					}
				}
			}
			if (extension == null) {
				extension = filename.substring(dotIndex);
			}
			filename = filename.substring(0, dotIndex);
		}

		return filename + extension;
	}

	protected final void downLoadApk() {
		WeBrowser.log("downLoadApk");
		// 取得http服务器IP，作为下载的文件的一部分
		String serverHostname = serverHost.replace(".", "").replace(":", "");
		try {
			// The receiver is registered before enqueue so the completion broadcast for this
			// download can be received.
			registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			String url = "http://" + serverHost + "/" + webrowserSid
					+ "/images/cd/" + "Webrowser-" + serverHostname + "-"
					+ webrowserSid + ".apk";

			Toast.makeText(WeBrowser.this, "下载中...,完成后自动安装", Toast.LENGTH_LONG).show();

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

			request.setAllowedOverRoaming(false);

			String mimeString = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
			request.setMimeType(mimeString);

			// 下载过程中在通知栏显示
			request.setShowRunningNotification(true);

			// 在下载管理界面中显示
			request.setVisibleInDownloadsUi(true);

			// 设置下载文件保存在哪里
			request.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS,
					"Webrowser-" + serverHostname + ".apk");

			request.setTitle("Webrowser.apk");

			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

			downloadId = downloadManager.enqueue(request);

		} catch (Exception e) {
			// Any failure while preparing or enqueuing posts message 1003.
			Message msg = new Message();
			msg.what = 1003;
			handler.sendMessage(msg);
			e.printStackTrace();
		}
	}

	protected final void installApk(File file) {

		WeBrowser.log("installApk");
		Intent intent = new Intent();

		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);

		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

		startActivity(intent);

	}

	private void openHomePage(String url) {
		WeBrowser.log("openHomePage");
		// The UrlCheckRunnable runs on a new thread rather than on the UI thread.
		Thread t = new Thread(new UrlCheckRunnable(this, url));
		t.start();
	}

	public final void showAlert(String msg) {
		WeBrowser.log("showAlert");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new CancelClickListener(this));
		builder.show();
	}

	/**
	 * Sends a HEAD request with 10 s connect and read timeouts; an IOException is reported as 500,
	 * and other exceptions propagate.
	 */
	static int getResponseStatus(String url) {
		WeBrowser.log("getRespStatus");
		// Sometimes there are exceptions getting the status line
		try {
			// Make a request to the url for its status code.
			HttpParams httpParameters = new BasicHttpParams();
			// set request timeout to 10 seconds
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);

			HttpHead httpHead = new HttpHead(url);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResp = httpClient.execute(httpHead);
			// Return the status code from the response
			return httpResp.getStatusLine().getStatusCode();
		} catch (IOException e) {
			// 请求失败时按500处理
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no data only matters for request code 191, which opens the SC_orderlist
		// address; other codes are ignored.
		if (data == null) {
			if (requestCode == 191) {// SC_orderlist
				String url = "http://" + serverHost + "/" + webrowserSid
						+ "/SC_orderlist";
				openHomePage(url);
			}
		} else {
			/* 处理返回的各种信息 */
			Bundle bundle = data.getExtras();
			// pay_result is compared as a string: "1" and "-1" get their own messages, and any
			// other value is shown as is.
			String pay_result = bundle.getString("pay_result");
			if (pay_result.equalsIgnoreCase("1")) {
				Toast.makeText(this, "支付成功！", Toast.LENGTH_LONG).show();
			} else if (pay_result.equalsIgnoreCase("1")) {
				Toast.makeText(this, "支付失败！", Toast.LENGTH_LONG).show();
			} else if (pay_result.equalsIgnoreCase("-1")) {
				Toast.makeText(this, "你已取消了本次订单的支付！", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(this, "未知返回！" + pay_result, Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
