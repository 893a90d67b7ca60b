/*
 * Sends broadcasts to the app under Robolectric and checks what the push receiver and PushService
 * do: the notifications posted, the registration id stored locally and the device tokens the
 * server reports. The tests talk to real services, the HTTP API at PushConstants.API_URL and the
 * MQTT broker on port 18830, so both must be running. The push settings (enabled, appKey,
 * GCMRegistrationId) live in the preference file named by PushService.LOG_TAG and are written
 * directly before each broadcast. Registration updates finish off the main thread, which is why
 * storedId polls.
 */
package com.solroro.cloud.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.jalnebex.app.qasidah.MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The push receiver and PushService as the app's manifest joins them, against the cloud stand-in and mosquitto. */
@RunWith(RobolectricTestRunner.class)
public class PushBroadcastReceiverTest {
	/**
	 * Stored as appKey and also used in the server query that lists device tokens.
	 */
	static final String APP_KEY = "YOUR_ACS_APP_KEY";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preference file the push code reads, so writes here configure the receiver.
	 */
	final SharedPreferences prefs = app.getSharedPreferences(PushService.LOG_TAG, Context.MODE_PRIVATE);

	void send(Intent intent) {
		// Delivers to receivers registered in the manifest; idling runs their onReceive.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * The registration update finishes on another thread, so this polls up to 50 × 100 ms = 5 s
	 * until the stored id matches, then returns whatever is stored, letting a mismatch show in the
	 * assertion.
	 */
	String storedId(String expected) throws InterruptedException {
		for (int i = 0; i < 50 && !expected.equals(CCPushService.getInstance().getGCMRegistrationIdLocally(app)); i++) {
			Thread.sleep(100);
		}
		return CCPushService.getInstance().getGCMRegistrationIdLocally(app);
	}

	Intent arrival(String payload) {
		return new Intent(PushService.ACTION_MSG_ARRIVAL).putExtra("payload", payload);
	}

	@Test
	public void messageArrivalPostsTheNotification() throws Exception {
		String payload = "{\"android\":{\"alert\":\"New qasidah\",\"title\":\"Update\",\"badge\":3,\"sound\":\"default\",\"vibrate\":true}}";
		send(arrival(payload));
		Notification n = notifications().get(0);
		assertEquals("Update", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New qasidah", n.extras.getString(Notification.EXTRA_TEXT));
		// badge becomes number, sound "default" sets the DEFAULT_SOUND bit and vibrate true gives
		// the pattern {0, 500}.
		assertEquals(3, n.number);
		assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
		assertArrayEquals(new long[] { 0, 500 }, n.vibrate);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Spaces are stripped because the JSON may be written back with different spacing.
		assertEquals(payload.replace(" ", ""), open.getStringExtra("payload").replace(" ", ""));

		app.getSystemService(NotificationManager.class).cancelAll();
		send(arrival("{\"alert\":\"plain\"}"));
		// A payload without an android object is shown whole as the text.
		assertEquals("{\"alert\":\"plain\"}", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

		// A message without a payload posts nothing; two messages each open with their own payload.
		app.getSystemService(NotificationManager.class).cancelAll();
		send(new Intent(PushService.ACTION_MSG_ARRIVAL));
		assertTrue(notifications().isEmpty());
		send(arrival("{\"n\":1}"));
		Thread.sleep(2); // the notification id is the time in ms
		send(arrival("{\"n\":2}"));
		// Two notifications remain because their ids, taken from the time in ms, differ.
		assertEquals(2, notifications().size());
		for (Notification each : notifications()) {
			assertEquals(each.extras.getString(Notification.EXTRA_TEXT), shadowOf(each.contentIntent).getSavedIntent().getStringExtra("payload"));
		}

		app.getSystemService(NotificationManager.class).cancelAll();
		// With enabled false, arrivals post nothing.
		prefs.edit().putBoolean("enabled", false).commit();
		send(arrival(payload));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void registrationUpdatesTheServerTokenThenStoresIt() throws Exception {
		String old = "old" + System.nanoTime(), id = "new" + System.nanoTime(), first = "first" + System.nanoTime();
		// A previous id is stored, so the new id counts as an update: it is sent to the server
		// first and only then stored.
		prefs.edit().putString("appKey", APP_KEY).putString("GCMRegistrationId", old).commit();
		send(new Intent(PushBroadcastReceiver.GCM_REGISTRATION).putExtra("registration_id", id));
		assertEquals(id, storedId(id));
		// Queries the server's device list for the app key; the new token must be listed.
		InputStream in = new URL(PushConstants.API_URL + "push_notification/query.json?key=" + APP_KEY).openStream();
		assertTrue(PushService.convertStreamToString(in).contains("\"device_token\": \"" + id + "\""));

		// An error extra wins over the registration_id, so the stored id stays unchanged.
		send(new Intent(PushBroadcastReceiver.GCM_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE")
				.putExtra("registration_id", "other"));
		assertEquals(id, CCPushService.getInstance().getGCMRegistrationIdLocally(app));
		// An unregistered extra clears the stored id.
		send(new Intent(PushBroadcastReceiver.GCM_REGISTRATION).putExtra("unregistered", "x"));
		assertNull(CCPushService.getInstance().getGCMRegistrationIdLocally(app));

		// With no stored id, the next registration is a first one: sent, then stored.
		send(new Intent(PushBroadcastReceiver.GCM_REGISTRATION).putExtra("registration_id", first));
		assertEquals(first, storedId(first));
		in = new URL(PushConstants.API_URL + "push_notification/query.json?key=" + APP_KEY).openStream();
		assertTrue(PushService.convertStreamToString(in).contains("\"device_token\": \"" + first + "\""));
	}

	@Test
	public void registrationReturnsWhileTheRefusedUpdateRetries() {
		// With the refused key the server rejects the update, so the broadcast must return within
		// 2 s while retries go on, and the old id stays stored.
		prefs.edit().putString("appKey", "refused").putString("GCMRegistrationId", "old").commit();
		long start = System.nanoTime();
		send(new Intent(PushBroadcastReceiver.GCM_REGISTRATION).putExtra("registration_id", "new"));
		assertTrue(System.nanoTime() - start < 2000000000L);
		assertEquals("old", CCPushService.getInstance().getGCMRegistrationIdLocally(app));
	}

	@Test
	public void bootStartsPushServiceWhichRelaysBrokerMessages() throws Exception {
		String id = "device" + System.nanoTime();
		prefs.edit().putString("appKey", APP_KEY).putString("GCMRegistrationId", id).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The boot broadcast starts PushService; the intent it sent is reused to build the
		// service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());

		// Retained, so the message waits on the device's topic until the service subscribes.
		MqttClient other = new MqttClient("tcp://127.0.0.1:18830", id + "o", null);
		other.connect();
		other.publish(id, "{\"android\":{\"alert\":\"From broker\"}}".getBytes(), 1, true);
		// startCommand passes flags 0 and startId 1. The service connects and subscribes off the
		// main thread, so the loop waits up to 100 × 100 ms = 10 s, idling each time.
		ServiceController<PushService> service = Robolectric.buildService(PushService.class, started).create()
				.startCommand(0, 1);
		for (int i = 0; i < 100 && notifications().isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		service.destroy();
		// Publishing an empty retained payload removes the retained message from the topic, so
		// later runs do not receive it.
		other.publish(id, new byte[0], 1, true);
		other.disconnect();
		assertEquals("From broker", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
	}
}
