/*
 * Runs as a sticky started service. Each start request queues a job on one worker thread. If no
 * agent exists yet, that job reads the stored registration id, asks the coordinator over HTTP for
 * the broker host record, and builds a PahoAgent with a Relay as its event sink. Relay turns
 * arriving messages into broadcasts limited to this package and sends failures to LogToSDCard. The
 * agent field is only touched by worker jobs, and onDestroy queues the disconnect behind any
 * pending start.
 */
package com.solroro.cloud.push;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps an MQTT connection to the broker that the push coordinator names, and relays each message
 * that arrives on the device's topic as an ACTION_MSG_ARRIVAL broadcast with the text in "payload".
 */
public class PushService extends Service {
	public static final String LOG_TAG = PushService.class.getName();
	public static final String ACTION_MSG_ARRIVAL = "com.solroro.cloud.push.ACTION_MSG_ARRIVAL";

	// Network work stays off the main thread, in the order it was asked for.
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private IMQTTAgent agent;

	public static void actionStart(Context context) {
		context.startService(new Intent(context, PushService.class));
	}

	/**
	 * Reads to the end in 1 KiB chunks and closes the stream, then decodes all bytes at once as
	 * UTF-8, so a multi-byte character split across two chunks still decodes whole.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = is.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		is.close();
		return out.toString("UTF-8");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service can only be started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// A repeat start while an agent exists does nothing, so the connection is built at
				// most once per service instance.
				if (agent == null) {
					start();
				}
			}
		});
		// The system restarts a killed sticky service and calls onStartCommand again with a null
		// intent; the intent is unused here, so the agent is rebuilt.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (agent != null) {
					agent.disconnect();
					agent = null;
				}
			}
		});
		// shutdown still runs jobs already queued, including the disconnect above, but accepts no
		// new ones.
		worker.shutdown();
		super.onDestroy();
	}

	private void start() {
		String registrationId = CCPushService.getInstance().getGCMRegistrationIdLocally(this);
		// Without an id there is no client id; the service stays up without an agent until the
		// next start request.
		if (registrationId == null) {
			LogToSDCard.getInstance().warn(LOG_TAG, "PushService", "No registration id is stored yet.");
			return;
		}
		try {
			String appKey = getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE).getString("appKey", "");
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(PushConstants.COORDINATOR_URL
					+ PushConstants.HOST_URL + "?key=" + appKey));
			JSONObject json = new JSONObject(convertStreamToString(response.getEntity().getContent()))
					.getJSONObject("response");
			MQTTHostRecord host = new MQTTHostRecord();
			host.host = json.getString("host");
			// optInt and optBoolean give 0 and false for absent fields, so a reply holding only
			// "host" takes the non-SSL branch.
			host.port = json.optInt("port");
			host.secure_port = json.optInt("secure_port");
			host.use_ssl = json.optBoolean("use_ssl");
			host.client_cert_public = json.optString("client_cert_public", null);
			host.client_cert_key = json.optString("client_cert_key", null);
			host.ca_cert_public = json.optString("ca_cert_public", null);

			// The broker client id is the registration id plus a fixed suffix; the bare
			// registration id is also passed to the agent separately.
			String clientID = registrationId + PushConstants.BROKER_CLIENTID_SUFFIX;
			IMQTTEvent event = new Relay();
			if (host.use_ssl) {
				agent = new PahoAgent(host.host, host.secure_port, host.ca_cert_public, host.client_cert_public,
						host.client_cert_key, PahoAgent.KeyStoreTypeEnum.BKS, clientID, registrationId, event);
			} else {
				agent = new PahoAgent(host.host, host.port, clientID, registrationId, event);
			}
		} catch (Exception e) {
			LogToSDCard.getInstance().error(LOG_TAG, "PushService", "Could not reach the push broker", e);
		}
	}

	private class Relay extends MQTTBasicEvent {
		@Override
		public void messageArrived(String topic, String message) {
			Intent intent = new Intent(ACTION_MSG_ARRIVAL);
			// setPackage limits delivery to receivers in this app's own package.
			intent.setPackage(getPackageName());
			intent.putExtra("payload", message);
			sendBroadcast(intent);
		}

		@Override
		public void failPublish(String eventName, Throwable t) {
			LogToSDCard.getInstance().error(LOG_TAG, "PushService", "Publish failed: " + eventName, t);
		}

		@Override
		public void failSubscribe(String topic, Throwable t) {
			LogToSDCard.getInstance().error(LOG_TAG, "PushService", "Subscribe failed: " + topic, t);
		}

		@Override
		public void failConnect(Throwable t) {
			LogToSDCard.getInstance().error(LOG_TAG, "PushService", "Connect failed", t);
		}

		@Override
		public void failDisconnect(Throwable t) {
			LogToSDCard.getInstance().error(LOG_TAG, "PushService", "Disconnect failed", t);
		}

		@Override
		public void generalFail(Throwable t) {
			LogToSDCard.getInstance().error(LOG_TAG, "PushService", "MQTT failure", t);
		}
	}
}
