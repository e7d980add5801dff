package com.meldavex.WeBrowser.core;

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

	void put(String path, String content) throws IOException {
		Path file = folder.getRoot().toPath().resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}
}
