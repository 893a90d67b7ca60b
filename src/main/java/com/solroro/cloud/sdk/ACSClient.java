/*
 * URL-encodes the app key and the data as form fields. POST and PUT send them as a form body;
 * other methods put them in the query string. Each request carries the cookies kept so far, and
 * every Set-Cookie in a reply updates them, so a login's session carries into later calls on the
 * same instance. Any reply body, error or not, must be a JSON object.
 */
package com.solroro.cloud.sdk;

import com.solroro.cloud.push.PushConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends requests to the cloud's REST API (PushConstants.API_URL) with the app key, and keeps the
 * session cookie that a login returns for the calls after it.
 */
public class ACSClient {
	private final String appKey;
	/**
	 * Insertion-ordered, so the Cookie header lists names in first-seen order and a repeated name
	 * replaces its value in place.
	 */
	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	public ACSClient(String appKey) {
		this.appKey = appKey;
	}

	public CCResponse sendRequest(String path, CCRequestMethod method, Map<String, Object> data) throws ACSClientError, IOException {
		return sendRequest(path, method, data, false);
	}

	/**
	 * @param newSession
	 *            forget the session kept so far, so this call (a login) starts a new one
	 */
	public CCResponse sendRequest(String path, CCRequestMethod method, Map<String, Object> data, boolean newSession) throws ACSClientError, IOException {
		if (newSession)
			cookies.clear();

		// For example, data {"login": "a b"} with key K gives key=K&login=a+b; values go through
		// String.valueOf, so per_page 100 becomes per_page=100.
		StringBuilder params = new StringBuilder("key=").append(URLEncoder.encode(appKey, "UTF-8"));
		if (data != null) {
			for (Map.Entry<String, Object> entry : data.entrySet()) {
				params.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		boolean inBody = method == CCRequestMethod.POST || method == CCRequestMethod.PUT;
		// For POST and PUT only the key goes in the URL, while the full parameter string, key
		// included, goes in the body.
		String url = PushConstants.API_URL + path + "?" + (inBody ? "key=" + URLEncoder.encode(appKey, "UTF-8") : params);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(method.getTypeString());
			if (!cookies.isEmpty()) {
				StringBuilder cookie = new StringBuilder();
				for (Map.Entry<String, String> entry : cookies.entrySet()) {
					if (cookie.length() > 0)
						cookie.append("; ");
					cookie.append(entry.getKey()).append('=').append(entry.getValue());
				}
				connection.setRequestProperty("Cookie", cookie.toString());
			}
			if (inBody) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(params.toString().getBytes("UTF-8"));
				out.close();
			}

			// Sends the request and waits for the reply head, which must come before the headers
			// and body can be read.
			int code = connection.getResponseCode();
			List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
			if (setCookies != null) {
				for (String setCookie : setCookies) {
					// Keeps only "name=value" before the first ';', dropping attributes such as
					// Path. A pair with no name (eq 0) or no '=' (eq -1) is ignored.
					String pair = setCookie.split(";", 2)[0];
					int eq = pair.indexOf('=');
					if (eq > 0)
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}

			// Codes 400 and up carry their body on the error stream; null there means the reply
			// has no body at all.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				throw new ACSClientError("Empty reply, HTTP " + code);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				body.write(buffer, 0, count);
			in.close();

			try {
				return new CCResponse(new JSONObject(body.toString("UTF-8")));
			} catch (JSONException e) {
				throw new ACSClientError("Invalid reply, HTTP " + code + ": " + e.getMessage());
			}
		} finally {
			// Runs on every path, including the ACSClientError throws, so the connection is always
			// released.
			connection.disconnect();
		}
	}
}
