/*
 * Checks how shouldOverrideUrlLoading routes links by scheme. mailto, smsto and tel start intents
 * and return true, while http returns false so the WebView loads it. uppay starts UnionPay's
 * activity for a result, which onActivityResult turns into a toast or the order list page.
 */
package com.meldavex.WeBrowser.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Link schemes and UnionPay. */
@RunWith(RobolectricTestRunner.class)
public class SchemeTest {
	@Rule
	public Site site = new Site();

	@Test
	public void schemesStartTheirApps() {
		WeBrowser browser = Host.launch(null, new Intent());
		ShadowActivity shadow = shadowOf(browser);
		// The address after mailto: goes into the EXTRA_EMAIL array of a send intent.
		assertTrue(browser.webClient.shouldOverrideUrlLoading(browser.webView, "mailto:boss@oa.cn"));
		Intent mail = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "boss@oa.cn" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		assertTrue(browser.webClient.shouldOverrideUrlLoading(browser.webView, "smsto:10086"));
		assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
		assertTrue(browser.webClient.shouldOverrideUrlLoading(browser.webView, "tel:10086"));
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:10086"), dial.getData());
		// Plain http links are left to the WebView.
		assertFalse(browser.webClient.shouldOverrideUrlLoading(browser.webView, "http://oa/page.wml"));
	}

	@Test
	public void unionPayResultToastsOrOpensTheOrderList() throws Exception {
		// The order list that a cancelled payment opens is served from the launch's server.
		site.put("oa/SC_orderlist", "<p>orders</p>");
		WeBrowser browser = Host.launch(site.host(), new Intent());
		assertTrue(browser.webClient.shouldOverrideUrlLoading(browser.webView, "uppay://pay?tn=1"));
		ShadowActivity.IntentForResult pay = shadowOf(browser).getNextStartedActivityForResult();
		// 191 is also the request code that onActivityResult is called with below.
		assertEquals(191, pay.requestCode);
		assertEquals("com.unionpay.uppay.PayActivity", pay.intent.getComponent().getClassName());

		// A pay_result of 1 or -1 only toasts; a cancelled result with no data loads the order
		// list from the configured server instead.
		browser.onActivityResult(191, Activity.RESULT_OK, new Intent().putExtra("pay_result", "1"));
		assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
		browser.onActivityResult(191, Activity.RESULT_OK, new Intent().putExtra("pay_result", "-1"));
		assertEquals("你已取消了本次订单的支付！", ShadowToast.getTextOfLatestToast());
		browser.onActivityResult(191, Activity.RESULT_CANCELED, null);
		String orders = site.url("oa/SC_orderlist");
		assertTrue(Host.runUntil(() -> orders.equals(shadowOf(browser.webView).getLastLoadedUrl()), 10000));
	}
}
