package com.solroro.cloud.push;

public class PushConstants {
	public static final String API_URL = System.getProperty("solroro.api.url", "https://api.cloud.solroro.com/v1/");
	public static final String COORDINATOR_URL = System.getProperty("solroro.coordinator.url", "https://push-coordinator.cloud.solroro.com/v1/");
	public static final String HOST_URL = "push_notification/host.json";
	public static final String BROKER_CLIENTID_SUFFIX = "CF";

	public static final String DEVICE_TOKEN_URL = "push_notification/device_token.json";
	public static final String UPDATE_TOKEN_URL = "push_notification/update_token.json";
	public static final String GCM_SENDER_ID_URL = "push_notification/get_gcm_sender_id.json";

	/**
	 * The MQTT keep-alive interval.
	 */
	public static final short MQTT_KEEP_ALIVE = 900;

	/** Whether MQTT connections start a clean session. */
	public static final boolean MQTT_CLEAN_START = false;
	public static final int DEFAULT_MQTT_SUBSCRIBE_QOS = 2;
	public static final int DEFAULT_MQTT_PUBLISH_QOS = 2;
	public static final boolean DEFAULT_MQTT_RETAINED_PUBLISH = false;
	/**
	 * Force to register GCM client if device supports.
	 */
	public static final boolean FORCE_GCM = true;

	// max retry times in requesting for device token
	public static final int MAX_REQUEST_TIME = 5;

	// wait time (seconds) between retries
	public static final int REQUEST_RETRY_TIME = 5;

	/**
	 * 30 * 60 = 1800.
	 */
	public static final int MAX_REQUEST_RETRY_TIME = 30 * 60;
}
