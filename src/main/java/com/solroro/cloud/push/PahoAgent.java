/*
 * Wraps a Paho MqttClient as an IMQTTAgent. It connects, subscribes and publishes synchronously,
 * and reports outcomes to an optional IMQTTEvent listener instead of throwing. The constructor
 * builds the client, then connects and subscribes to the initial topic at once. A status field and
 * three deferred-request flags order connect, disconnect and terminate: a request that arrives
 * while another transition is underway is recorded and replayed once that transition succeeds. The
 * agent is also the client's Paho callback, so it forwards incoming messages and reconnects after
 * an unexpected connection loss.
 */
package com.solroro.cloud.push;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

public class PahoAgent implements IMQTTAgent, MqttCallback {

	/**
	 * The constant's name is passed to KeyStore.getInstance. NULL is what the plain-TCP
	 * constructor supplies, and there secureConnection is false, so no key store is ever built.
	 */
	public enum KeyStoreTypeEnum {
		NULL, JKS, BKS
	}

	private IMQTTEvent mqttEvent = null;
	private MQTTConnectionStatus mqttStatus = MQTTConnectionStatus.Disconnect;

	private String mqttHostName;
	private int mqttPort;
	private boolean secureConnection;
	private String clientID;
	private String initTopic;
	private String caCertBase64;
	private String clientCertBase64;
	private String clientKeyBase64;
	/**
	 * Holds the enum constant's name, such as "JKS" or "BKS", because the socket factory takes the
	 * key store type as a string.
	 */
	private String keyStoreType;
	private static MqttClientPersistence MQTT_PERSISTENCE = null;

	private MqttClient mqttClient = null;

	/**
	 * Status is Connecting or Disconnecting only while the matching blocking client call runs, so
	 * these flags are set only by calls made during that window, from another thread or a
	 * callback.
	 */
	private boolean futureConnect = false;
	private boolean futureDisconnect = false;
	private boolean futureTerminate = false;

	/**
	 * Plain TCP: no certificates and the NULL key store type.
	 */
	public PahoAgent(String hostName, int port, String clientID, String initTopic, IMQTTEvent mqttEvent) {
		this(hostName, port, false, null, null, null, KeyStoreTypeEnum.NULL, clientID, initTopic, mqttEvent);
	}

	/**
	 * TLS: the three base64 PEM strings and the key store type are used to build the socket
	 * factory on each connect.
	 */
	public PahoAgent(String hostName, int port, String caCertBase64, String clientCertBase64,
			String clientKeyBase64, KeyStoreTypeEnum keyStoreType, String clientID, String initTopic,
			IMQTTEvent mqttEvent) {
		this(hostName, port, true, caCertBase64, clientCertBase64, clientKeyBase64, keyStoreType, clientID, initTopic,
				mqttEvent);
	}

	public PahoAgent(final String mqttHostName, final int mqttPort, final boolean secureConnection, String caCertBase64,
			String clientCertBase64, String clientKeyBase64, KeyStoreTypeEnum keyStoreType, final String clientID,
			final String initTopic, final IMQTTEvent mqttEvent) {

		this.mqttHostName = mqttHostName;
		this.mqttPort = mqttPort;
		this.secureConnection = secureConnection;
		this.clientID = clientID;
		this.initTopic = initTopic;
		this.mqttEvent = mqttEvent;
		this.caCertBase64 = caCertBase64;
		this.clientCertBase64 = clientCertBase64;
		this.clientKeyBase64 = clientKeyBase64;
		this.keyStoreType = keyStoreType.name();

		String brokerUrl = (this.secureConnection ? "ssl://" : "tcp://") + this.mqttHostName + ":" + this.mqttPort;
		try {
			// If the client cannot be built, the error goes to generalFail and the constructor
			// returns without connecting or subscribing.
			mqttClient = new MqttClient(brokerUrl, clientID, MQTT_PERSISTENCE);
		} catch (Exception e) {
			if (this.mqttEvent != null) {
				this.mqttEvent.generalFail(e);
			}
			return;
		}
		// The callback is set before connecting, so messages that arrive as soon as the
		// subscription exists reach messageArrived.
		mqttClient.setCallback(this);

		connect(this.keyStoreType);
		// This subscription runs even if connect failed; in that case the error is reported
		// through failSubscribe.
		subscribeToTopic(this.initTopic);
	}

	private SSLSocketFactory getSocketFactory(String keyStoreType) throws UnrecoverableKeyException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// The password is always an empty string. It both decrypts the PEM key and protects the
		// in-memory key entry.
		return PahoSocketFactory.getSocketFactoryFromBase64(caCertBase64, clientCertBase64, clientKeyBase64, "",
				keyStoreType);
	}

	@Override
	public void clearSession(String topic) {
		// An empty retained QoS 0 message removes the broker's retained message on that topic.
		publish("clearSession", topic, "", true, 0);
	}

	@Override
	public void connect() {
		connect(keyStoreType);
	}

	public void connect(String keyStoreType) {

		// A connect that arrives mid-disconnect is only recorded; disconnect replays it after it
		// succeeds.
		if (getStatus().equals(MQTTConnectionStatus.Disconnecting)) {
			this.futureConnect = true;

		} else {
			// Connecting is set before the blocking connect, so a concurrent disconnect or
			// terminate is deferred instead of acting on a half-open client.
			setStatus(MQTTConnectionStatus.Connecting);
			try {
				final MqttConnectOptions options = new MqttConnectOptions();
				// With clean session off, the broker keeps this clientID's subscriptions and
				// queued QoS 1/2 messages across reconnects. The keep-alive is 900 seconds.
				options.setCleanSession(false);
				options.setKeepAliveInterval(PushConstants.MQTT_KEEP_ALIVE);
				if (this.secureConnection) {
					options.setSocketFactory(getSocketFactory(keyStoreType));
				}
				mqttClient.connect(options);

				setStatus(MQTTConnectionStatus.Connected);
				// Deferred requests are cleared and replayed whether or not a listener is set.
				if (mqttEvent != null) {
					mqttEvent.connected();
				}
				this.futureConnect = false;

				// A pending terminate outranks a pending disconnect, because terminating also
				// disconnects.
				if (this.futureTerminate) {
					terminate();
				} else if (this.futureDisconnect) {
					disconnect();
				}

			} catch (Exception e) {
				// Problematic stops connectionLost from reconnecting. Any deferred flags stay set
				// after a failure.
				setStatus(MQTTConnectionStatus.Problematic);
				if (mqttEvent != null) {
					mqttEvent.failConnect(e);
				}
			}
		}
	}

	@Override
	public void connectionLost(Throwable e) {
		if (mqttEvent != null) {
			mqttEvent.disconnected();
		}
		// A reconnect happens only if status is still Connected. A drop during or after a
		// deliberate disconnect, or while Problematic, is not retried. A failed reconnect ends in
		// Problematic with failConnect and no further attempt.
		if (getStatus().equals(MQTTConnectionStatus.Connected)) {
			connect(keyStoreType);
		}
	}

	/**
	 * Empty because publish already blocks on the delivery token.
	 */
	@Override
	public void deliveryComplete(IMqttDeliveryToken mqttDeliveryToken) {
	}

	@Override
	public void disconnect() {
		// A disconnect that arrives mid-connect is deferred; connect replays it after it succeeds.
		if (getStatus().equals(MQTTConnectionStatus.Connecting)) {
			this.futureDisconnect = true;

		} else {
			// Disconnecting makes connectionLost skip its reconnect and makes connect requests
			// defer.
			setStatus(MQTTConnectionStatus.Disconnecting);
			try {
				mqttClient.disconnect();
				setStatus(MQTTConnectionStatus.Disconnect);
				if (mqttEvent != null) {
					mqttEvent.disconnected();
				}
				this.futureDisconnect = false;

				// A pending terminate outranks a pending reconnect.
				if (this.futureTerminate) {
					terminate();
				} else if (this.futureConnect) {
					connect(keyStoreType);
				}

			} catch (Exception e) {
				setStatus(MQTTConnectionStatus.Problematic);
				if (mqttEvent != null) {
					mqttEvent.failConnect(e);
				}
			}
		}
	}

	@Override
	public MQTTConnectionStatus getStatus() {
		return mqttStatus;
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		if (mqttEvent != null) {
			// The payload is decoded with the platform default charset, the same one publish uses
			// to encode.
			mqttEvent.messageArrived(topic, new String(message.getPayload()));
		}
	}

	@Override
	public void publish(String eventName, String topic, String message) {
		publish(eventName, topic, message, false);
	}

	@Override
	public void publish(String eventName, String topic, String message, boolean retained) {
		publish(eventName, topic, message, retained, PushConstants.DEFAULT_MQTT_PUBLISH_QOS);
	}

	@Override
	public void publish(String eventName, String topic, String message, boolean retained, int qosLevel) {
		try {
			MqttTopic mqttTopic = mqttClient.getTopic(topic);
			// Encodes with the default charset and blocks until delivery completes for the chosen
			// QoS. Any exception, including a wait failure, is reported to failPublish and never
			// thrown.
			MqttDeliveryToken token = mqttTopic.publish(message.getBytes(), qosLevel, retained);
			token.waitForCompletion();
			if (mqttEvent != null) {
				mqttEvent.messagePublished(eventName);
			}

		} catch (Exception e) {
			if (mqttEvent != null) {
				mqttEvent.failPublish(eventName, e);
			}
		}
	}

	@Override
	public void sendKeepAlive() {
		// For clientID "c1" the topic is "keepalive/c1". The message is not retained and uses the
		// default publish QoS.
		publish("keepalive", "keepalive/" + this.clientID, "keepalive", false);
	}

	@Override
	public void setStatus(MQTTConnectionStatus status) {
		this.mqttStatus = status;
	}

	@Override
	public void subscribeToTopic(String topic) {
		try {
			// The listener receives the requested QoS constant, not a value returned by the
			// broker.
			mqttClient.subscribe(topic, PushConstants.DEFAULT_MQTT_SUBSCRIBE_QOS);
			if (mqttEvent != null) {
				mqttEvent.topicSubscribed(topic, PushConstants.DEFAULT_MQTT_SUBSCRIBE_QOS);
			}

		} catch (Exception e) {
			if (mqttEvent != null) {
				mqttEvent.failSubscribe(topic, e);
			}
		}
	}

	@Override
	public void terminate() {
		// Termination is deferred while a connection transition is in progress. Otherwise the
		// client is disconnected if still connected, closed and then dropped.
		if (getStatus().equals(MQTTConnectionStatus.Connecting)
				|| getStatus().equals(MQTTConnectionStatus.Disconnecting)) {
			this.futureTerminate = true;

		} else {
			try {
				if (mqttClient.isConnected()) {
					mqttClient.disconnect();
				}
				mqttClient.close();
			} catch (Exception e) {
				if (mqttEvent != null) {
					mqttEvent.failDisconnect(e);
				}
			}
			// The reference is dropped and status becomes Disconnect even when disconnect or close
			// throws. Those errors go to failDisconnect, and no disconnected() callback is sent
			// here.
			mqttClient = null;
			setStatus(MQTTConnectionStatus.Disconnect);
		}
	}

}
