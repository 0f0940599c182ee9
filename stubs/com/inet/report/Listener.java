/*
 * Stand-in for the report engine's request listener (outside code that no registry serves): an HTTP
 * server on the given port. Each request's query parameters, with their names in lower case, are the
 * request's properties; the listener hands them to checkProperties, has the cache's engine factory make
 * the engine, hands it to checkProperties with the properties, runs it, and answers by "cmd": get_pg_count
 * and get_pg_limit the number of pages, get_pg and get_lpg the page "page" (default 1), and anything else
 * the whole document. A failure answers 500 with its message.
 * The engine's connection is closed once the request is answered. stop() closes the port.
 */
package com.inet.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Properties;

import com.inet.report.cache.Cache;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Listener {

	private final HttpServer server;

	public Listener(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Stops taking requests and frees the port. */
	public void stop() {
		server.stop(0);
	}

	/** Called for every request before its engine is made; a subclass checks and completes the properties. */
	public void checkProperties(Properties requestProp, Object extra) {
	}

	/** Called for every request once its engine is made, before it runs. */
	public void checkProperties(Engine engine, Properties requestProp, Object extra) {
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int status = 200;
		Engine engine = null;
		try {
			Properties props = new Properties();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
					String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
					props.setProperty(key.toLowerCase(), value);
				}
			}
			checkProperties(props, null);
			engine = Cache.getEngineFactory().createEngine(props);
			checkProperties(engine, props, null);
			engine.execute();
			String cmd = props.getProperty("cmd", "");
			if (cmd.equalsIgnoreCase("get_pg_count") || cmd.equalsIgnoreCase("get_pg_limit"))
				answer = String.valueOf(engine.getPageCount()).getBytes(StandardCharsets.UTF_8);
			else if (cmd.equalsIgnoreCase("get_pg") || cmd.equalsIgnoreCase("get_lpg"))
				answer = engine.getPageData(Integer.parseInt(props.getProperty("page", "1")));
			else {
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				for (int i = 1; i <= engine.getPageCount(); i++)
					all.write(engine.getPageData(i));
				answer = all.toByteArray();
			}
		} catch (Exception e) {
			status = 500;
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		} finally {
			if (engine != null && engine.getConnection() != null) {
				try {
					engine.getConnection().close();
				} catch (SQLException e) {
					// the connection is gone already
				}
			}
		}
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
