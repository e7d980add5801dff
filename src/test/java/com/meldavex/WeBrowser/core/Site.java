package com.meldavex.WeBrowser.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import oaserver.OaServer;

/** The OA-server stand-in from stubs/, started in-process for a test, over a folder of its own. */
final class Site extends ExternalResource {
	private final TemporaryFolder folder = new TemporaryFolder();
	OaServer server;

	@Override
	protected void before() throws IOException {
		folder.create();
		// Port 0 lets the system pick a free HTTP port, so tests go through host(). The push
		// socket binds a fixed port, so two Sites cannot be live at once.
		server = new OaServer(0, folder.getRoot().toPath());
	}

	@Override
	protected void after() {
		try {
			server.stop();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		folder.delete();
	}

	/** HOST, as the server3g setting names it. */
	String host() {
		return "127.0.0.1:" + server.port();
	}

	String url(String path) {
		return "http://" + host() + "/" + path;
	}

	/** Serves the home page and the version answer, launches WeBrowser and waits for the home page. */
	WeBrowser launchHome(String versionAnswer) throws IOException {
		put("oa/_webrowser_page3.wml", "<p>OA</p>");
		// This is the path where the app asks for its version. The answer is JSON such as
		// {"ver":1}.
		put("oa/webrowserapkver/WeBrowser", versionAnswer);
		WeBrowser browser = Host.launch(host(), new Intent());
		// The timeout result is not checked here. Tests assert on what follows.
		Host.runUntil(() -> shadowOf(browser.webView).getLastLoadedUrl() != null, 10000);
		return browser;
	}

	void put(String path, String content) throws IOException {
		Path file = folder.getRoot().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}
}
