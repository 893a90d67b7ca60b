/*
 * Declares what a broker connection offers. Every operation returns void except getStatus, so
 * outcomes arrive through IMQTTEvent callbacks instead of return values; PushService only
 * constructs an implementation and later calls disconnect.
 */
package com.solroro.cloud.push;

/**
 * A connection to an MQTT broker: connect, subscribe, publish and the connection status.
 */
public interface IMQTTAgent {

	void clearSession(String topic);

	void connect();

	void disconnect();

	MQTTConnectionStatus getStatus();

	void publish(String eventName, String topic, String message);

	void publish(String eventName, String topic, String message, boolean retained);

	void publish(String eventName, String topic, String message, boolean retained, int qosLevel);

	void sendKeepAlive();

	void setStatus(MQTTConnectionStatus status);

	void subscribeToTopic(String topic);

	void terminate();
}
