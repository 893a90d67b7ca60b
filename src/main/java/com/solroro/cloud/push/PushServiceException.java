/*
 * Checked exception carrying a message and, optionally, the cause it wraps.
 */
package com.solroro.cloud.push;

public class PushServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PushServiceException(String message) {
		super(message);
	}

	public PushServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
