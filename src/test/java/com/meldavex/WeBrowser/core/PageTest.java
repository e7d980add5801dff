/*
 * Checks the page cycle WeBrowser drives from its WebView callbacks, which the tests call by hand.
 * The loading dialog, the title and image blocking follow each page's progress, and the first page
 * completes the foot bar. The splash hides on a timer, after which the push service is started
 * again. The foot-bar menu, the back key and load errors are checked against the main looper's
 * clock.
 */
package com.meldavex.WeBrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Page progress and the splash, the foot-bar menu, the back key and load errors. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
	@Rule
	public Site site = new Site();

	@Test
	public void firstPageHidesTheSplashAddsTheFootBarAndStartsPush() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WeBrowser browser = site.launchHome("{\"ver\":1}");
		Dialog loading = ShadowDialog.getLatestDialog();
		// Launch already started the push service; taking that start off the queue lets the check
		// after the splash see a second one.
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), push.getComponent().getClassName());
		WebView view = browser.webView;
		String url = shadowOf(view).getLastLoadedUrl();

		browser.webClient.onPageStarted(view, url, null);
		// Network images stay blocked while a page loads and are unblocked in onPageFinished.
		assertTrue(view.getSettings().getBlockNetworkImage());
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		// The first progress of 100 hides the loading dialog and fills the foot bar.
		assertFalse(loading.isShowing());
		LinearLayout footBar = browser.findViewById(R.id.footBar);
		assertEquals("更多", ((Button) footBar.getChildAt(1)).getText().toString());
		browser.webClient.onPageFinished(view, url);
		assertFalse(view.getSettings().getBlockNetworkImage());

		// A later page shows the dialog again, and a progress below 100 puts the loading text in
		// the title until 100 restores the app name.
		browser.webClient.onPageStarted(view, url, null);
		assertTrue(loading.isShowing());
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 50);
		assertEquals("加载中 …", browser.getTitle().toString());
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertFalse(loading.isShowing());
		assertEquals("WeBrowser", browser.getTitle().toString());

		View splash = browser.findViewById(R.id.splashscreen);
		// The splash hides on a timer, so the main looper is run with real time for up to 5
		// seconds.
		assertTrue(Host.runUntil(() -> splash.getVisibility() == View.GONE, 5000));
		assertEquals(push.getComponent(), shadowOf(app).getNextStartedService().getComponent());
		// Once the service is reported as running, bindPushService must not start it again.
		Host.running(push);
		browser.bindPushService();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void footBarButtonsOpenTheirPagesAndSubmenus() throws Exception {
		WeBrowser browser = site.launchHome("{\"ver\":1}");
		Host.showPage(browser);
		LinearLayout footBar = browser.findViewById(R.id.footBar);

		// The second button opens a submenu in the options menu, and its first item loads page 5.
		browser.onClick(footBar.getChildAt(1));
		Menu menu = shadowOf(browser).getOptionsMenu();
		assertEquals("订单", menu.getItem(1).getTitle().toString());
		browser.onOptionsItemSelected(menu.getItem(0));
		browser.closeOptionsMenu();
		assertEquals(site.url("oa/_webrowser_page5.wml"), shadowOf(browser.webView).getLastLoadedUrl());

		browser.onClick(footBar.getChildAt(0));
		assertEquals(site.url("oa/_webrowser_page3.wml"), shadowOf(browser.webView).getLastLoadedUrl());

		// Opened without the button, the options menu holds other items, and its first item
		// reloads the page.
		browser.closeOptionsMenu();
		browser.openOptionsMenu();
		menu = shadowOf(browser).getOptionsMenu();
		assertEquals("退出", menu.getItem(1).getTitle().toString());
		browser.onOptionsItemSelected(menu.getItem(0));
		assertEquals(1, shadowOf(browser.webView).getReloadInvocations());
	}

	@Test
	public void backGoesBackOrArmsTheExitForTwoSeconds() {
		WeBrowser browser = Host.launch(null, new Intent());
		shadowOf(browser.webView).setCanGoBack(true);
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(browser.webView).getGoBackInvocations());

		shadowOf(browser.webView).setCanGoBack(false);
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(browser.exitPending);
		// Two seconds of looper time clear the pending exit.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
		assertFalse(browser.exitPending);
	}

	@Test
	public void loadErrorGoesBackOrExitsFiveSecondsLater() {
		WeBrowser browser = Host.launch(null, new Intent());
		WebView view = browser.webView;
		shadowOf(view).setCanGoBack(true);
		// With history, a load error goes back instead of scheduling the exit.
		browser.webClient.onReceivedError(view, -2, "offline", "http://oa/");
		assertEquals(1, shadowOf(view).getGoBackInvocations());

		shadowOf(view).setCanGoBack(false);
		long start = SystemClock.uptimeMillis();
		browser.webClient.onReceivedError(view, -2, "offline", "http://oa/");
		// Without history, the last task posted to the main looper is due exactly 5000 ms after
		// the error.
		assertEquals(start + 5000, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
	}
}
