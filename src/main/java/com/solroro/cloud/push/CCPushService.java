/*
 * Reads and writes push settings in one private SharedPreferences file named after
 * PushService.LOG_TAG, the same file PushService reads "appKey" from. The singleton holds no
 * state, so each call works on the preferences of the Context it is given.
 */
package com.solroro.cloud.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push state kept in the PushService.LOG_TAG preferences: whether push is on, its type and the
 * GCM registration id.
 */
public class CCPushService {
	private static final CCPushService INSTANCE = new CCPushService();

	public static CCPushService getInstance() {
		return INSTANCE;
	}

	private SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PushService.LOG_TAG, Context.MODE_PRIVATE);
	}

	public boolean ifEnabled(Context context) {
		return getPreferences(context).getBoolean("enabled", true);
	}

	public PushType getPushType(Context context) {
		String type = getPreferences(context).getString("pushType", null);
		// With nothing stored, the type follows PushConstants.FORCE_GCM: GCM when it is set, MQTT
		// otherwise. A stored name must match a PushType constant exactly, or valueOf throws.
		return type != null ? PushType.valueOf(type) : (PushConstants.FORCE_GCM ? PushType.GCM : PushType.MQTT);
	}

	public String getGCMRegistrationIdLocally(Context context) {
		return getPreferences(context).getString("GCMRegistrationId", null);
	}

	public void setRegistrationIdLocally(Context context, String registrationId) {
		// A null id is the same as removing the key, so getGCMRegistrationIdLocally returns null
		// again and PushService.start gives up.
		getPreferences(context).edit().putString("GCMRegistrationId", registrationId).commit();
	}
}
