/*
 * Stand-in for the mobile OA server that WeBrowser talks to; the real server can't be had here.
 * HTTP: GET and HEAD of the files under a folder, 404 when a file is missing.
 * Push: TCP port 2196 (fixed in PushClient); prints the line each device sends, and sends every
 * line read from standard input to each connected device.
 * Run: java stubs/oaserver/OaServer.java [port, default 80] [folder, default stubs/site]
 */
package oaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public final class OaServer {
	public static final int PUSH_PORT = 2196;

	/** 设备发来的每一行 */
	public final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

	private final List<PrintWriter> devices = new CopyOnWriteArrayList<>();
	private final HttpServer http;
	private final ServerSocket push;

	public OaServer(int port, Path root) throws IOException {
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/", exchange -> serve(exchange, root));
		http.start();
		push = new ServerSocket(PUSH_PORT);
		new Thread(this::accept, "push").start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** 向所有已连接的设备发送一行 */
	public void push(String line) {
		for (PrintWriter device : devices) {
			device.println(line);
		}
	}

	public void stop() throws IOException {
		http.stop(0);
		push.close();
	}

	private static void serve(HttpExchange exchange, Path root) throws IOException {
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (!Files.isRegularFile(file)) {
			exchange.sendResponseHeaders(404, -1);
		} else if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(200, -1);
		} else {
			byte[] body = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = push.accept();
				devices.add(new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8));
				new Thread(() -> listen(socket), "device").start();
			}
		} catch (IOException closed) {
			devices.clear();
		}
	}

	private void listen(Socket socket) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println("device: " + line);
				heard.add(line);
			}
		} catch (IOException closed) {
			// 设备已断开
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path root = Paths.get(args.length > 1 ? args[1] : "stubs/site");
		OaServer server = new OaServer(port, root);
		System.out.println("OA server stand-in: http on " + server.port() + ", push on " + PUSH_PORT + ", files under " + root);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			server.push(line);
		}
	}
}
