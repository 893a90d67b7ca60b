/*
 * Checked exception that carries only a message.
 */
package com.solroro.cloud.sdk.oauth2;

/**
 * An error the login dialog reports to its DialogListener.
 */
public class DialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
