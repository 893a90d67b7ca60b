/*
 * The callback set an agent reports to, pairing each success with a fail method for publish,
 * subscribe, connect and disconnect; PushService's Relay overrides the arrival and failure
 * callbacks.
 */
package com.solroro.cloud.push;

/**
 * Receives the outcome of every IMQTTAgent request and the messages that arrive.
 */
public interface IMQTTEvent {

	void connected();

	void disconnected();

	void messagePublished(String eventName);

	void topicSubscribed(String topic, int qos);

	void failPublish(String eventName, Throwable t);

	void failSubscribe(String topic, Throwable t);

	void failConnect(Throwable t);

	void failDisconnect(Throwable t);

	void messageArrived(String topic, String message);

	void generalFail(Throwable t);
}
