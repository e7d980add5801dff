/*
 * Runs the app for a person to watch rather than asserting anything. For the seconds given, it
 * pumps the main looper in 100 ms steps of real time and prints each change a user would notice.
 * It plays the WebView's callbacks for each new page and starts PushService for each service start
 * the app asks for. Counters and last-seen values kept across passes make each title, page,
 * button, dialog, toast and notification print once.
 */
package com.meldavex.WeBrowser.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of WeBrowser, with Robolectric as Android:
 * mvn test -Dtest=Start -Dserver=127.0.0.1 -Dseconds=60
 * Launches the app against the server (the shareDat preference server3g), starts the push service
 * it asks for, plays the WebView for each page it loads, and prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		// Android log output goes to standard output, mixed with the lines printed below.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		WeBrowser browser = Host.launch(System.getProperty("server", "127.0.0.1"), new Intent());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		LinearLayout footBar = browser.findViewById(R.id.footBar);
		long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
		String title = "", page = null;
		AlertDialog alert = null;
		int toasts = 0, notified = 0, buttons = 0;
		while (System.currentTimeMillis() < end) {
			// The condition is never true, so this only runs the looper for 100 ms of real time.
			Host.runUntil(() -> false, 100);
			if (!title.equals(String.valueOf(browser.getTitle()))) {
				title = String.valueOf(browser.getTitle());
				System.out.println("[title] " + title);
			}
			String url = shadowOf(browser.webView).getLastLoadedUrl();
			if (url != null && !url.equals(page)) {
				page = url;
				System.out.println("[page] " + page);
				// No WebView fires callbacks here, so each new URL is played through page started,
				// progress 100 and page finished.
				Host.showPage(browser);
			}
			for (; buttons < footBar.getChildCount(); buttons++) {
				System.out.println("[foot-bar] " + ((TextView) footBar.getChildAt(buttons)).getText());
			}
			// Compared by reference, so only a newly shown alert dialog is printed.
			if (alert != ShadowAlertDialog.getLatestAlertDialog()) {
				alert = ShadowAlertDialog.getLatestAlertDialog();
				System.out.println("[dialog] " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
			}
			for (; toasts < ShadowToast.shownToastCount(); toasts++) {
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
			List<Notification> shown = shadowOf(notifications).getAllNotifications();
			for (; notified < shown.size(); notified++) {
				Notification n = shown.get(notified);
				System.out.println("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				System.out.println("[service] " + intent.getComponent().getShortClassName());
				// Each started service is built as PushService whatever its component, then
				// reported running so the app does not start it again.
				Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
				Host.running(intent);
			}
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				System.out.println("[activity] " + intent);
			}
		}
	}
}
