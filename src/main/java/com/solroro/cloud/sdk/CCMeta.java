/*
 * Wraps a reply's "meta" object in getters that never throw. A missing object becomes an empty
 * one, and missing fields read as null, 0 or an empty message. Pagination is wrapped the same way,
 * so getTotalPages gives 0 when the meta has none.
 */
package com.solroro.cloud.sdk;

import org.json.JSONObject;

/**
 * The "meta" part of a reply: status, code, method name, message and pagination.
 */
public class CCMeta {
	private final JSONObject meta;

	public CCMeta(JSONObject meta) {
		this.meta = meta != null ? meta : new JSONObject();
	}

	public String getStatus() {
		return meta.optString("status", null);
	}

	public int getCode() {
		return meta.optInt("code");
	}

	public String getMethod() {
		return meta.optString("method_name", null);
	}

	public String getMessage() {
		return meta.optString("message", "");
	}

	public CCPagination getPagination() {
		return new CCPagination(meta.optJSONObject("pagination"));
	}

	/**
	 * The "pagination" part of the meta.
	 */
	public static class CCPagination {
		private final JSONObject pagination;

		CCPagination(JSONObject pagination) {
			this.pagination = pagination != null ? pagination : new JSONObject();
		}

		public int getTotalPages() {
			return pagination.optInt("total_pages");
		}
	}
}
