/*
 * Drives WeBrowser's download handling against the Site rule's local HTTP server. Each
 * onDownloadStart call fetches the URL, saves the bytes under the WeBrowser folder of external
 * storage and starts a view intent for the file. All of this finishes before the call returns,
 * because the assertions read the file with no looper run. A failed fetch or save raises an alert
 * instead, and the static getFileName, which picks the saved name, is checked on its own.
 */
package com.meldavex.WeBrowser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A file downloaded from a page. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public Site site = new Site();

	@Test
	public void fileIsSavedUnderANewNameAndOpened() throws Exception {
		site.put("oa/files/a.pdf", "%PDF");
		WeBrowser browser = Host.launch(site.host(), new Intent());
		File saved = new File(Environment.getExternalStorageDirectory(), "WeBrowser/a.pdf");
		// The same URL is downloaded twice: the second save finds a.pdf taken and must go to
		// a(1).pdf rather than overwrite it.
		for (File expected : new File[] { saved, new File(saved.getParent(), "a(1).pdf") }) {
			// The null disposition makes the name come from the URL, and 4 is the byte count of
			// "%PDF".
			browser.webClient.onDownloadStart(site.url("oa/files/a.pdf"), "UA", null, "application/pdf", 4);
			assertEquals("%PDF", new String(Files.readAllBytes(expected.toPath()), "UTF-8"));
			Intent open = shadowOf(browser).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals(Uri.fromFile(expected), open.getData());
			assertEquals("application/pdf", open.getType());
		}
		// The header's filename outranks the URL's a.pdf, and its percent sign must be kept as
		// written.
		browser.webClient.onDownloadStart(site.url("oa/files/a.pdf"), "UA", "attachment; filename=\"100%.pdf\"", "application/pdf", 4);
		assertEquals(Uri.fromFile(new File(saved.getParent(), "100%.pdf")), shadowOf(browser).getNextStartedActivity().getData());
	}

	@Test
	public void fileThatCannotBeFetchedOrSavedGivesTheAlert() throws Exception {
		WeBrowser browser = Host.launch(site.host(), new Intent());
		File folder = new File(Environment.getExternalStorageDirectory(), "WeBrowser");
		browser.webClient.onDownloadStart(site.url("oa/files/gone.pdf"), "UA", null, "application/pdf", 4);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("下载失败："));
		assertNull(shadowOf(browser).getNextStartedActivity());
		assertFalse(new File(folder, "gone.pdf").exists());

		ShadowAlertDialog.reset();
		site.put("oa/files/a.pdf", "%PDF");
		// Swaps the folder for a plain file so the save cannot write into it; delete succeeds only
		// if the folder exists and is empty at this point.
		assertTrue(folder.delete() && folder.createNewFile());
		browser.webClient.onDownloadStart(site.url("oa/files/a.pdf"), "UA", null, "application/pdf", 4);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("下载失败："));
	}

	@Test
	public void fileNameComesFromTheHeaderTheUrlOrTheMimeType() {
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("htm", "text/html");
		assertEquals("报告.doc", WeBrowser.getFileName("http://oa/get?id=1", "attachment; filename=\"报告.doc\"", null));
		assertEquals("a.pdf", WeBrowser.getFileName("http://oa/files/a.pdf?v=2", null, "application/pdf"));
		// An extension in the URL is replaced by the MIME type's: a.htm with application/pdf gives
		// a.pdf.
		assertEquals("a.pdf", WeBrowser.getFileName("http://oa/files/a.htm", null, "application/pdf"));
		// A path ending in a slash has no file segment, so a default base name gets the MIME
		// type's extension.
		assertEquals("downloadfile.pdf", WeBrowser.getFileName("http://oa/get/", null, "application/pdf"));
		assertEquals("get.txt", WeBrowser.getFileName("http://oa/get", null, "text/plain"));
	}
}
