/*
 * The states an IMQTTAgent reports through getStatus and accepts through setStatus.
 */
package com.solroro.cloud.push;

public enum MQTTConnectionStatus {
	Disconnect, Connecting, Connected, Disconnecting, Problematic
}
