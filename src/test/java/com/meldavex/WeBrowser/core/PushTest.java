/*
 * Runs PushService against the server's push socket. connect starts the service and waits for the
 * device's greeting line. notified pushes a line and waits on the main looper for the notification
 * it posts. Each test then launches WeBrowser from that notification's intent to see which page
 * loads. The service controller and the notification shadow are kept in fields between these
 * steps, and the service is destroyed after each test.
 */
package com.meldavex.WeBrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages, and the app opened from their notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Rule
	public Site site = new Site();

	private ServiceController<PushService> service;
	private ShadowNotificationManager notifications;

	/** Starts PushService as the app asks Android to, and waits for it to connect. */
	private void connect() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, PushService.class).putExtra("sid", "oa").putExtra("svr", "127.0.0.1");
		// The sid extra must match a pushed message's sid for that message to be shown, and svr
		// names the host to connect to.
		service = Robolectric.buildService(PushService.class, start).create().startCommand(0, 1);
		// The first line a device sends is its sid followed by the model, the SDK and the release,
		// each in angle brackets.
		assertEquals("oa:<" + Build.MODEL + "><" + Build.VERSION.SDK + "><" + Build.VERSION.RELEASE + ">",
				site.server.heard.poll(10, TimeUnit.SECONDS));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Pushes the line and returns the intent of the notification it gives. */
	private Intent notified(String line) {
		site.server.push(line);
		assertTrue(Host.runUntil(() -> notifications.size() > 0, 10000));
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("新通知", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("请查看公文", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@After
	public void stopService() {
		service.destroy();
	}

	@Test
	public void pushForThisSiteOpensItsPageOnce() throws Exception {
		connect();
		site.server.push("{\"sid\":\"other\",\"title\":\"x\",\"desc\":\"x\",\"page\":\"4\"}");
		site.server.push("not json");
		// Neither a message for another sid nor a line that is not JSON gives a notification
		// within a second.
		assertFalse(Host.runUntil(() -> notifications.size() > 0, 1000));
		Intent intent = notified("{\"sid\":\"oa\",\"title\":\"新通知\",\"desc\":\"请查看公文\",\"page\":\"5\"}");
		site.put("oa/_webrowser_page5.wml", "<p>5</p>");
		WeBrowser browser = Host.launch(site.host(), intent);
		String page = site.url("oa/_webrowser_page5.wml");
		assertTrue(Host.runUntil(() -> page.equals(shadowOf(browser.webView).getLastLoadedUrl()), 10000));

		ShadowLog.clear();
		// Launching again with the intent the browser was opened with must not open the home page
		// again.
		Host.launch(site.host(), browser.getIntent());
		assertTrue(ShadowLog.getLogsForTag("WEBROWSER").stream().noneMatch(log -> "openHomePage".equals(log.msg)));
	}

	@Test
	public void serviceStartedAgainKeepsOneConnection() throws Exception {
		// Threads alive before connecting are left out, so only the PushClient threads this test
		// starts are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		connect();
		service.startCommand(0, 2);
		// The second start makes the device greet again, yet only one new PushClient thread must
		// remain.
		assertTrue(site.server.heard.poll(10, TimeUnit.SECONDS).startsWith("oa:"));
		assertTrue(Host.runUntil(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread instanceof PushClient && !before.contains(thread)).count() == 1, 10000));

		// A start with a null intent makes the service stop itself.
		service.get().onStartCommand(null, 0, 3);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void pushWithAUrlOpensThatUrl() throws Exception {
		String url = site.url("oa/notice.wml");
		site.put("oa/notice.wml", "<p>notice</p>");
		connect();
		Intent intent = notified("{\"sid\":\"oa\",\"title\":\"新通知\",\"desc\":\"请查看公文\",\"url\":\"" + url + "\"}");
		WeBrowser browser = Host.launch(site.host(), intent);
		assertTrue(Host.runUntil(() -> url.equals(shadowOf(browser.webView).getLastLoadedUrl()), 10000));
	}
}
