/*
 * Checks the update path. A newer version answer, served with the home page, sets updateAvailable.
 * The dialog shown after the page lets the user start a DownloadManager request for the site's
 * APK, and the completion broadcast installs it or toasts the failed status. Answers that are not
 * newer give no update, a malformed answer reloads, and a failed enqueue toasts and reloads.
 */
package com.meldavex.WeBrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The version check and the update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public Site site = new Site();

	@Test
	public void newVersionIsDownloadedAndInstalled() throws Exception {
		WeBrowser browser = site.launchHome("{\"ver\":2}");
		assertTrue(Host.runUntil(() -> browser.updateAvailable, 10000));
		Host.showPage(browser);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本升级", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		String hostname = site.host().replace(".", "").replace(":", "");
		DownloadManager.Request request = shadowOf(browser.downloadManager).getRequest(browser.downloadId);
		assertEquals(site.url("oa/images/cd/Webrowser-" + hostname + "-oa.apk"),
				shadowOf(request).getUri().toString());
		ShadowDownloadManager.ShadowRequest download = shadowOf(request);
		download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Context app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(browser).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A successful download starts an install intent for the file DownloadManager wrote.
		assertEquals(download.getDestination().getPath(), install.getData().getPath());

		download.setStatus(DownloadManager.STATUS_FAILED);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		// A failed download toasts its status code after the colon.
		assertEquals("错误:" + DownloadManager.STATUS_FAILED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sameOrNoVersionIsNoUpdateAndAMalformedAnswerReloads() throws Exception {
		// Neither ver 1 nor -1 counts as newer; both reach LoginMain without an update.
		for (String answer : new String[] { "{\"ver\":1}", "{\"ver\":-1}" }) {
			ShadowLog.clear();
			WeBrowser browser = site.launchHome(answer);
			assertTrue(Host.runUntil(() -> ShadowLog.getLogsForTag("WEBROWSER").stream()
					.anyMatch(log -> "LoginMain".equals(log.msg)), 10000));
			assertFalse(browser.updateAvailable);
		}
		// An answer that is not valid JSON makes the page reload once.
		WeBrowser browser = site.launchHome("{2}");
		assertTrue(Host.runUntil(() -> shadowOf(browser.webView).getReloadInvocations() == 1, 10000));
	}

	@Test
	public void failedEnqueueToastsAndReloads() throws Exception {
		WeBrowser browser = site.launchHome("{\"ver\":1}");
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Replaces the public Downloads folder with a plain file so the enqueue fails.
		assertTrue(downloads.delete() && downloads.createNewFile());
		browser.downLoadApk();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("下载新版本失败:" + site.host(), ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(browser.webView).getReloadInvocations());
	}
}
