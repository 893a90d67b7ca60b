/*
 * Adapter for IMQTTEvent that gives empty defaults for the four success callbacks. It leaves
 * failure handling, incoming messages and general errors abstract, so every subclass must
 * implement them.
 */
package com.solroro.cloud.push;

public abstract class MQTTBasicEvent implements IMQTTEvent {

	@Override
	public void connected() {
	}

	@Override
	public void disconnected() {
	}

	@Override
	public void messagePublished(String eventName) {
	}

	@Override
	public void topicSubscribed(String topic, int qos) {
	}

	// below are abstract method

	@Override
	abstract public void failPublish(String eventName, Throwable t);

	@Override
	abstract public void failSubscribe(String topic, Throwable t);

	@Override
	abstract public void failConnect(Throwable t);

	@Override
	abstract public void failDisconnect(Throwable t);

	@Override
	abstract public void messageArrived(String topic, String message);

	@Override
	abstract public void generalFail(Throwable t);
}
