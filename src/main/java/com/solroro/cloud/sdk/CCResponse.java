/*
 * Splits a parsed reply into a CCMeta, which is always present, and the "response" object, which
 * is null when the reply has none.
 */
package com.solroro.cloud.sdk;

import org.json.JSONObject;

/**
 * One reply of the cloud: its "meta" and its "response" objects.
 */
public class CCResponse {
	private final CCMeta meta;
	private final JSONObject responseData;

	public CCResponse(JSONObject json) {
		this.meta = new CCMeta(json.optJSONObject("meta"));
		this.responseData = json.optJSONObject("response");
	}

	public CCMeta getMeta() {
		return meta;
	}

	public JSONObject getResponseData() {
		return responseData;
	}
}
