/*
 * Checked exception for an empty or non-JSON reply, with the HTTP code in its message.
 */
package com.solroro.cloud.sdk;

/**
 * Raised when the cloud's reply cannot be read as a reply.
 */
public class ACSClientError extends Exception {
	private static final long serialVersionUID = 1L;

	public ACSClientError(String message) {
		super(message);
	}
}
