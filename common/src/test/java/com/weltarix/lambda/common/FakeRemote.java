/*
 * Local HTTP server for tests: it binds to a free port on the loopback address, reads each request
 * body as UTF-8, and writes back the status, headers and body the answer function returns. Tests
 * aim clients at url(path), inspect received or last afterwards, and close stops the server at
 * once.
 */
package com.weltarix.lambda.common;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Another company's HTTP API, played by a local server: it records every request it receives and
 * answers each from a function of that request.
 */
public class FakeRemote implements AutoCloseable {

	/** One request as the server received it. */
	public static class Received {
		public final String method;
		public final String path;
		public final String query;
		public final com.sun.net.httpserver.Headers headers;
		public final String body;

		Received(HttpExchange exchange, String body) {
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getPath();
			this.query = exchange.getRequestURI().getRawQuery();
			this.headers = exchange.getRequestHeaders();
			this.body = body;
		}
	}

	/** An answer: status, body and extra headers. */
	public static class Answer {
		final int status;
		final String body;
		final Map<String, String> headers;

		public Answer(int status, String body, Map<String, String> headers) {
			this.status = status;
			this.body = body;
			this.headers = headers;
		}

		public Answer(int status, String body) {
			this(status, body, Map.of());
		}
	}

	/**
	 * A copy-on-write list, because the server's handler thread adds entries while the test thread
	 * reads them.
	 */
	public final List<Received> received = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public FakeRemote(Function<Received, Answer> answers) throws IOException {
		// Port 0 lets the system choose a free port; url reads the chosen one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				Received request = new Received(exchange,
						new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				// Recorded before the answer function runs, so a request still shows up if that
				// function throws.
				received.add(request);
				Answer answer = answers.apply(request);
				answer.headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
				byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
				// An empty body is announced with length -1, which HttpServer takes as no response
				// body; otherwise the exact byte count is sent.
				exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Throws IndexOutOfBoundsException when no request has arrived yet.
	 */
	public Received last() {
		return received.get(received.size() - 1);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
