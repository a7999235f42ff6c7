package com.raltebex.mobile;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Client of the phone system's user API: one request to the url, sent with the user's Basic
 * credentials (host and port name the server that the url already holds).
 * GET and DELETE carry the params in the query string, POST and PUT as a form body.
 */
public class RestClient {

	private final String url;
	private final String user;
	private final String password;
	private final ArrayList<String[]> params = new ArrayList<String[]>();
	private int responseCode;
	private String response;

	public RestClient(String url, String host, int port, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public void AddParam(String name, String value) {
		params.add(new String[] { name, value });
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponse() {
		return response;
	}

	public void Execute(RequestMethod method) throws Exception {
		StringBuilder form = new StringBuilder();
		for (String[] p : params) {
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(p[0], "UTF-8")).append('=').append(URLEncoder.encode(p[1], "UTF-8"));
		}
		boolean inQuery = method == RequestMethod.GET || method == RequestMethod.DELETE;
		String target = url;
		if (inQuery && form.length() > 0)
			target += (url.contains("?") ? "&" : "?") + form;
		// as a phone's HTTP stack does: a space and each non-ASCII character go percent-encoded in UTF-8
		StringBuilder sent = new StringBuilder();
		for (byte b : target.getBytes("UTF-8"))
			sent.append(b == ' ' || b < 0 ? String.format("%%%02X", b & 0xFF) : String.valueOf((char) b));

		HttpURLConnection conn = (HttpURLConnection) new URL(sent.toString()).openConnection();
		conn.setRequestMethod(method.name());
		String credentials = user + ":" + password;
		conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
		if (!inQuery) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
		}
		try {
			responseCode = conn.getResponseCode();
			InputStream in = responseCode < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
					body.write(buffer, 0, n);
				in.close();
			}
			response = body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
