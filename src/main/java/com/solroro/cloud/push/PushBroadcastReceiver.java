package com.solroro.cloud.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver extends BroadcastReceiver {
	protected static final String GCM_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	protected static final String GCM_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
	protected static final String USER_PRESENT = "android.intent.action.USER_PRESENT";
	protected static final String MSG_ARRIVAL = PushService.ACTION_MSG_ARRIVAL;

	public static final String LOG_TAG = PushBroadcastReceiver.class.getName();

	/**
	 * Copy a sound from the assets to the sdcard and return its local file location.
	 * 
	 * @return the path of the sound file on the sdcard
	 */
	private String getAndTransferFile(Context context, String soundFile) {
		AssetManager am = context.getAssets();
		// The path is built and returned whether or not the copy below succeeds, so callers always
		// receive a non-null path.
		String targetPath = "/sdcard/cocoafish/sound/" + context.getPackageName() + "/";
		try {

			// check file size
			String assetsPath = "sound/" + soundFile;
			AssetFileDescriptor fd = am.openFd(assetsPath);
			long assetsFileSize = fd.getLength();
			fd.close();

			// A missing target counts as size 0, so a zero-length asset is never copied, and only
			// a size change (not a content change) triggers a new copy.
			long myFileSize = 0;
			File targetFile = new File(targetPath + soundFile);
			if (targetFile.exists()) {
				myFileSize = targetFile.length();
			} else {
				File root = new File(targetPath);
				root.mkdirs();
			}

			// copy if the sizes differ
			if (assetsFileSize != myFileSize) {
				InputStream fIn = am.open(assetsPath);
				OutputStream fOut = new FileOutputStream(targetPath + soundFile);
				try {
					int c;
					byte[] buffer = new byte[1024];
					while ((c = fIn.read(buffer)) != -1) {
						fOut.write(buffer, 0, c);
					}
				} finally {
					fIn.close();
					fOut.flush();
					fOut.close();
				}
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage());
		}
		return (targetPath + soundFile);
	}

	/**
	 * Process registration result. On unregistration, remove the stored GCM
	 * records; on a new registration id, update the device token on the server.
	 * 
	 * @param context
	 * @param intent
	 */
	private void handleRegistration(Context context, Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");

		// Checked in this order: an error wins over an unregister notice, which wins over a new
		// registration id.
		if (error != null) {
			// it's error
			Log.d(LOG_TAG, "error: " + error);
		} else if (unregistered != null) {
			// unregister
			Log.d(LOG_TAG, "GCM unregistered: " + unregistered);
			// The same preferences file is read for the stored registration id, so all three keys
			// are cleared together.
			SharedPreferences preference = context.getSharedPreferences(PushService.LOG_TAG, Context.MODE_PRIVATE);
			Editor editor = preference.edit();
			editor.remove("GCMRegistrationId");
			editor.remove("GCMOnServerExpirationTimeMs");
			editor.remove("GCMUsedAppVersion");
			editor.commit();
		} else if (registrationId != null) {
			// get one
			final PendingResult result = goAsync();
			new Thread() {
				@Override
				public void run() {
					try {
						String oldToken = CCPushService.getInstance().getGCMRegistrationIdLocally(context);

						// Only a changed id reaches the server. The call below blocks through
						// every retry: up to 5 attempts with a 5-second wait after each failure,
						// about 25 seconds of sleep in the worst case, so it runs on this thread of
						// its own while goAsync keeps the broadcast alive.
						if (!registrationId.equals(oldToken)) {
							Log.d(LOG_TAG, "GCM registrationId update triggered.");

							SharedPreferences sharedPreferences = context.getSharedPreferences(PushService.LOG_TAG, Context.MODE_PRIVATE);
							String appKey = sharedPreferences.getString("appKey", "");
							updateDeviceToken(context, appKey, PushType.GCM, oldToken, registrationId);
						}
						// else token not change.
					} catch (PushServiceException pse) {
						LogToSDCard.getInstance().error(LOG_TAG, "PushClient", "Error in handleRegistration", pse);
					} finally {
						result.finish();
					}
				}
			}.start();
		}
	}

	/**
	 * Actually send out request to server for updating token.
	 * 
	 * @param httpClient
	 * @param httpGet
	 * @return
	 */
	private static boolean requestForUpdatingToken(HttpClient httpClient, HttpGet httpGet) {
		// Any exception and any status other than 200 both count as failure.
		boolean success = false;
		try {
			HttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			InputStream is = response.getEntity().getContent();
			// The body is read and discarded so the connection is released before the same client
			// is reused on the next attempt.
			PushService.convertStreamToString(is);
			if (statusCode == HttpStatus.SC_OK)
				success = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error when requesting updating token.", e);
		}
		return success;
	}

	/**
	 * Update device token.
	 * 
	 * @param appKey
	 * @param deviceType
	 * @param oldToken
	 * @param newToken
	 */
	private void updateDeviceToken(Context context, String appKey, PushType deviceType, String oldToken, String newToken) throws PushServiceException {
		// Blank or null arguments fail with NullPointerException, not PushServiceException, so a
		// caller catching only the latter does not catch these. Only oldToken may be null: a first
		// registration has no old token and sends an empty one.
		if (context == null) {
			throw new NullPointerException("Android Context could not be null!");
		} else if (appKey == null || "".equals(appKey.trim())) {
			throw new NullPointerException("AppKey could not be null!");
		} else if (oldToken != null && "".equals(oldToken.trim())) {
			throw new NullPointerException("oldToken could not be null!");
		} else if (newToken == null || "".equals(newToken.trim())) {
			throw new NullPointerException("newToken could not be null!");
		}

		HttpClient httpClient = new DefaultHttpClient();
		String url = PushConstants.API_URL + PushConstants.UPDATE_TOKEN_URL + "?key=" + appKey + "&type=" + deviceType.name().toLowerCase(Locale.US)
				+ "&old_device_token=" + (oldToken == null ? "" : oldToken) + "&new_device_token=" + newToken;

		url += "&version=1.0";

		boolean ok = false;
		int retryCount = 0;
		// The pre-increment makes attempts 1 to MAX_REQUEST_TIME, and each attempt number is sent
		// as requesttime.
		while (!ok && (++retryCount <= PushConstants.MAX_REQUEST_TIME)) {
			String urlWithTime = url + "&requesttime=" + retryCount;
			HttpGet httpGet = new HttpGet(urlWithTime);
			ok = requestForUpdatingToken(httpClient, httpGet);

			if (!ok) {
				String message = new StringBuilder().append("Updating device token failed. Will try again in ").append(PushConstants.REQUEST_RETRY_TIME)
						.append("seconds.").toString();
				// retry
				LogToSDCard.getInstance().warn(LOG_TAG, "PushClient", message);
				try {
					// REQUEST_RETRY_TIME is in seconds: 5 * 1000 = 5000 ms.
					Thread.sleep(PushConstants.REQUEST_RETRY_TIME * 1000);
				} catch (InterruptedException e) {
					throw new PushServiceException("Sleep Exception", e);
				}
			}
		}

		if (!ok) {
			// request fail
			LogToSDCard.getInstance().error(LOG_TAG, "PushClient", "Invalid token update request. Max retry time reaches.");
			throw new PushServiceException("Invalid token update request. Max retry time reaches.");
		}
		// The new id is stored only after the server accepts it, so a failed update keeps the old
		// id locally.
		CCPushService.getInstance().setRegistrationIdLocally(context, newToken);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// something went wrong
		if (intent == null || context == null)
			return;
		// When push is disabled, every action, including boot, is ignored.
		if (!CCPushService.getInstance().ifEnabled(context))
			return;

		// After boot, the service is restarted only when the push type is not MQTT.
		if (intent.getAction().equals(BOOT_ACTION) && !PushType.MQTT.equals(CCPushService.getInstance().getPushType(context)))
			// if device restart, need to reopen service in case it crashes
			PushService.actionStart(context);

		if (intent.getAction().equals(USER_PRESENT)) {

		}

		if (intent.getAction().equals(GCM_REGISTRATION))
			handleRegistration(context, intent);

		// If the payload is missing or fails to parse, json stays null and showNotification logs
		// and returns without notifying.
		if (intent.getAction().equals(MSG_ARRIVAL) || intent.getAction().equals(GCM_RECEIVE)) {
			String payload = intent.getStringExtra("payload");
			JSONObject json = null;
			try {
				json = (payload == null) ? null : new JSONObject(payload);
			} catch (JSONException e) {
			}
			showNotification(context, json);
		}
	}

	protected void showNotification(Context context, JSONObject payload) {
		// -1 gives each message its own time-based id, so notifications stack instead of replacing
		// each other.
		showNotification(context, payload, -1);
	}

	/**
	 * Display the payload as an Android notification.
	 * 
	 * @param context
	 *            the android context
	 * @param payload
	 *            the msg payload
	 * @param notificationReplaceId
	 *            the notification id, or -1 to use the current time
	 */
	protected void showNotification(Context context, JSONObject payload, int notificationReplaceId) {
		if (payload == null) {
			Log.e(LOG_TAG, "Payload is null!");
			return;
		}

		// default value.
		String alert = null;
		boolean vibrate = false;
		long[] vibratePattern = { 0, 500 };
		Uri soundUri = null;

		String sound = null;
		String title = null;
		String icon = null;
		int badgeNumber = 0;
		try {
			// Only getJSONObject can throw here, since the opt getters return defaults. Without an
			// "android" object, the raw payload text becomes the alert.
			JSONObject customProperties = payload.getJSONObject("android");
			alert = customProperties.optString("alert", null);
			vibrate = customProperties.optBoolean("vibrate", false);
			sound = customProperties.optString("sound", null);
			title = customProperties.optString("title", null);
			icon = customProperties.optString("icon", null);
			badgeNumber = customProperties.optInt("badge", 0);
		} catch (JSONException jce) {
			if (alert == null) {
				alert = payload.toString();
			}

			badgeNumber = 0;
		}

		// application name
		if (title == null) {
			// Used only if the application label lookup throws.
			title = "ACS Push Service";
			try {
				title = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
			} catch (Exception e) {
			}
		}

		// icon
		int smallIcon = 0;
		if (icon != null) {
			try {
				smallIcon = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
				// getIdentifier returns 0 when no drawable has that name.
				if (smallIcon < 1) {
					// use default
					smallIcon = context.getApplicationInfo().icon;
				}
			} catch (Exception e) {
				smallIcon = context.getApplicationInfo().icon;
			}
		} else {
			smallIcon = context.getApplicationInfo().icon;
		}

		if (sound != null) {
			// Accepted forms are "media:<id>", "sd:<path>", "default" or an asset name. "default"
			// also takes the asset branch, but its uri is ignored below in favour of
			// DEFAULT_SOUND.
			if (sound.startsWith("media:")) {
				// audio library
				String idString = null;
				try {
					idString = sound.substring(6);
				} catch (Exception e) {
				}
				soundUri = (idString == null) ? null : Uri.parse("content://media/internal/audio/media/" + idString);
			} else if (sound.startsWith("sd:")) {
				// sdcard
				String file = null;
				try {
					file = sound.substring(3);
				} catch (Exception e) {
				}
				soundUri = (file == null) ? null : Uri.parse("file:///sdcard/" + file);
			} else {
				// load from local assets
				String uri = getAndTransferFile(context, sound);
				soundUri = uri == null ? null : Uri.parse("file://" + uri);
			}
		}

		// Activity on arrived notification
		Class<?> arrivalActivityClass = null;
		PackageManager pm = context.getPackageManager();
		try {
			// The activity is named in meta-data on this receiver's manifest entry. Missing
			// meta-data lands in the catch, and only a subclass of Activity is accepted.
			ActivityInfo info = pm.getReceiverInfo(new ComponentName(context, getClass()), PackageManager.GET_META_DATA);
			String className = (String) info.metaData.get("com.solroro.cloud.push.BroadcastReceiver.ArrivalActivity");
			arrivalActivityClass = Class.forName(className);
			if (!Activity.class.isAssignableFrom(arrivalActivityClass)) {
				Log.w(LOG_TAG, "This class is not a subclass of Activity");
				arrivalActivityClass = null;
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "No proper class for arrived notification. Need an Activity subclass.");
		}

		Intent arrivedIntent = null;
		if (arrivalActivityClass == null) {
			// With no arrival activity, the pending intent targets no component.
			arrivedIntent = new Intent();
		} else {
			arrivedIntent = new Intent(context, arrivalActivityClass);
		}

		arrivedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		arrivedIntent.putExtra("payload", payload.toString());

		// The cast truncates the millisecond time to an int. Ids differ only between messages
		// arriving in different milliseconds.
		int notificationId = notificationReplaceId == -1 ? (int) System.currentTimeMillis() : notificationReplaceId;
		// The notification id is the request code, so each notification keeps its own
		// PendingIntent and payload extra; FLAG_UPDATE_CURRENT updates only a replaced one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, arrivedIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;

		// Prior to Android 3.0, need to manually create the notification
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			notification = new Notification();
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if (sound != null && sound.equals("default")) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.sound = soundUri;
			}
			notification.when = System.currentTimeMillis();
			notification.icon = smallIcon;
			if (badgeNumber > 0) {
				notification.number = badgeNumber;
			}
			if (vibrate) {
				notification.vibrate = vibratePattern;
			}
			notification.setLatestEventInfo(context, title, alert, contentIntent);
		}
		// Let the SDK build the notification in Android 3.0 or above
		else {
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(contentIntent).setSmallIcon(smallIcon).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title);
			if (badgeNumber > 0) {
				builder.setNumber(badgeNumber);
			}
			// An empty alert is left unset rather than shown as blank text.
			if (alert != null && !"".equals(alert)) {
				builder.setContentText(alert);
			}
			if (sound != null && sound.equals("default")) {
				builder.setDefaults(Notification.DEFAULT_SOUND);
			} else {
				builder.setSound(soundUri);
			}
			if (vibrate) {
				builder.setVibrate(vibratePattern);
			}
			notification = builder.getNotification();
		}
		nm.notify(notificationId, notification);
	}

}
