/*
 * Supplies a dialog's title view and its portrait and landscape dimension arrays.
 */
package com.solroro.cloud.sdk.oauth2;

import android.content.Context;
import android.widget.TextView;

public interface DlgCustomizer{
	
	public TextView setUpTitle(Context context);
	public float[] getPortraitDimensions();
	public float[] getLandscapeDimensions();
}
