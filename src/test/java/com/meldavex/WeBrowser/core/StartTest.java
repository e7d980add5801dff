/*
 * Checks the start-up paths. With no server configured, the app alerts for one; with a server, it
 * loads the home page once the server has it. A missing page gives a toast, and no active network
 * gives a toast and an exit scheduled five seconds later.
 */
package com.meldavex.WeBrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public Site site = new Site();

	@Test
	public void asShippedAsksForTheServerAddress() {
		// A null server writes no server3g preference, so no server address is set.
		Host.launch(null, new Intent());
		assertEquals("请先访问菜单指定移动OA服务地址", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void loadsTheHomePageOnceTheServerHasIt() throws Exception {
		site.put("oa/_webrowser_page3.wml", "<p>OA</p>");
		WeBrowser browser = Host.launch(site.host(), new Intent());
		String home = site.url("oa/_webrowser_page3.wml");
		assertTrue(Host.runUntil(() -> home.equals(shadowOf(browser.webView).getLastLoadedUrl()), 10000));
	}

	@Test
	public void missingHomePageToasts() {
		// Nothing was put in the folder, so the home page is missing from the server.
		WeBrowser browser = Host.launch(site.host(), new Intent());
		assertTrue(Host.runUntil(() -> "加载失败 ！".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(shadowOf(browser.webView).getLastLoadedUrl());
	}

	@Test
	public void withoutNetworkToastsAndExitsFiveSecondsLater() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		long start = SystemClock.uptimeMillis();
		Host.launch(site.host(), new Intent());
		assertEquals("请在连网后开启应用 ！", ShadowToast.getTextOfLatestToast());
		long exit = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - start;
		// The exit is measured from before the launch, which leaves up to 100 ms for the launch
		// itself.
		assertTrue(exit >= 5000 && exit < 5100);
	}
}
