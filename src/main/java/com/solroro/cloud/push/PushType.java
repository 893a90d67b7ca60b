/*
 * The two delivery channels CCPushService.getPushType can return.
 */
package com.solroro.cloud.push;

public enum PushType {
	GCM, MQTT
}
