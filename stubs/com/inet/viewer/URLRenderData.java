/*
 * Stand-in for the report viewer's render data of the reporting library (outside code that no registry
 * serves): the pages of a report as the report server's request listener (HTTP, com.inet.report.Listener)
 * answers them. The report properties ("report", "param_...", "cmd" aside) go with each request; the
 * number of pages is asked with "get_pg_limit", a page with "get_pg" and "page" (counted from 1). A
 * request that fails throws an IOException with the listener's answer.
 */
package com.inet.viewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class URLRenderData {

	private final String url;

	private final Properties properties = new Properties();

	/** url: the listener's address, e.g. http://host:9000/ */
	public URLRenderData(String url) {
		this.url = url.endsWith("/") ? url : url + "/";
	}

	public String getURL() {
		return url;
	}

	public void setReportProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public String getReportProperty(String key) {
		return properties.getProperty(key);
	}

	/** The number of pages of the report. */
	public int getPageCount() throws IOException {
		return Integer.parseInt(new String(request("get_pg_limit", -1), StandardCharsets.UTF_8).trim());
	}

	/** Page number page of the report, counted from 1. */
	public byte[] getPageData(int page) throws IOException {
		return request("get_pg", page);
	}

	/** Sends the report's properties with the command (and the page when page > 0); the answer. */
	public byte[] request(String cmd, int page) throws IOException {
		StringBuilder query = new StringBuilder("cmd=").append(URLEncoder.encode(cmd, StandardCharsets.UTF_8));
		for (String key : properties.stringPropertyNames()) {
			if (key.equals("cmd") || key.equals("page"))
				continue;
			query.append('&').append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(properties.getProperty(key), StandardCharsets.UTF_8));
		}
		if (page > 0)
			query.append("&page=").append(page);
		HttpURLConnection con = (HttpURLConnection) new URL(url + "?" + query).openConnection();
		try {
			int status = con.getResponseCode();
			InputStream in = status == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream i = in) {
					i.transferTo(answer);
				}
			}
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException(answer.toString(StandardCharsets.UTF_8));
			return answer.toByteArray();
		} finally {
			con.disconnect();
		}
	}
}
