package com.meldavex.WeBrowser.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's part for WeBrowser under Robolectric: launching it, running the main looper with
 * real time, and the WebView calling the app's clients.
 */
final class Host {
	private Host() {
	}

	/** Launches WeBrowser as Android does, pointed at server (the shareDat preference) unless null. */
	static WeBrowser launch(String server, Intent intent) {
		// With a null server the preference stays unset, as on a fresh install.
		if (server != null) {
			Context context = RuntimeEnvironment.getApplication();
			// commit() writes synchronously, so the value is stored before the activity reads it.
			context.getSharedPreferences("shareDat", Context.MODE_PRIVATE).edit()
					.putString("server3g", server).commit();
		}
		// setup() drives the activity through create, start and resume and makes it visible, so
		// the onCreate work has run before the caller sees it.
		return Robolectric.buildActivity(WeBrowser.class, intent).setup().get();
	}

	/** Reports the service that intent started as running, as Android's ActivityManager does. */
	static void running(Intent intent) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = intent.getComponent();
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(info));
	}

	/** Runs the main looper, its clock following real time, until done or timeout ms have passed. */
	static boolean runUntil(BooleanSupplier done, long timeout) {
		// Gives false on timeout rather than failing, so callers choose what to assert. Passing ()
		// -> false just runs the looper for timeout ms.
		long end = System.currentTimeMillis() + timeout;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// Sleeping in real time and then moving the paused looper on by the same 10 ms keeps
			// posted delays in step with background threads and sockets.
			sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		return true;
	}

	/** The WebView's part for the page last loaded: page started, progress 100, page finished. */
	static void showPage(WeBrowser browser) {
		WebView view = browser.webView;
		ShadowWebView shadow = shadowOf(view);
		String url = shadow.getLastLoadedUrl();
		// Same order as a real load. Image blocking, the loading dialog and the splash react to
		// these calls.
		shadow.getWebViewClient().onPageStarted(view, url, null);
		shadow.getWebChromeClient().onProgressChanged(view, 100);
		shadow.getWebViewClient().onPageFinished(view, url);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}
}
