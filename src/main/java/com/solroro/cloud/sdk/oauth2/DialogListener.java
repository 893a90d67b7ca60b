package com.solroro.cloud.sdk.oauth2;

import android.os.Bundle;

import com.solroro.cloud.sdk.ACSClientError;

/**
 * Receives the dialog's outcome through one of four callbacks: completion with the response
 * values, a dialog error, an ACS client error, or user cancellation.
 */
public interface DialogListener {

	/**
	 * Called when the dialog completes successfully and will send the
	 * dialog's response back.
	 * 
	 * @param values
	 *            Key-value string pairs extracted from the response.
	 */
	public void onComplete(Bundle values);

	/**
	 * Called when the dialog has an error
	 * 
	 * @param e
	 *            The error thrown.
	 */
	public void onError(DialogError e);

	/**
	 * Called when the dialog has an acs error
	 * 
	 * @param e
	 *            The error thrown.
	 */
	public void onACSClientError(ACSClientError e);

	/**
	 * Called when the dialog is canceled by the user.
	 */
	public void onCancel();
}
