/*
 * Exercises PahoAgent against a running local MQTT broker on fixed ports, with a plain Paho
 * MqttClient as the other party. Events turns each agent callback into a log line, so a test can
 * compare callback order and content, and it puts arrived messages on a blocking queue so a test
 * can wait with a timeout. Client ids and topics carry System.nanoTime, so separate runs do not
 * share sessions or retained messages. The TLS test reads PEM files from CERTS and expects the
 * broker's TLS listener on the second port.
 */
package com.solroro.cloud.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;

/** PahoAgent against the local mosquitto (stubs/start-mosquitto.sh), with a plain Paho client as the other party. */
public class PahoAgentTest {
	/**
	 * Folder holding the PEM files read by base64; it must exist before the TLS test runs.
	 */
	static final String CERTS = "/tmp/qasidah-mqtt/";

	/** Records every IMQTTEvent call as a line; arrived messages also go to a queue. */
	static class Events implements IMQTTEvent {
		/**
		 * CopyOnWriteArrayList because Paho calls back on its own threads while the test reads the
		 * log.
		 */
		final List<String> log = new CopyOnWriteArrayList<String>();
		final BlockingQueue<String> arrived = new LinkedBlockingQueue<String>();

		public void connected() { log.add("connected"); }
		public void disconnected() { log.add("disconnected"); }
		public void messagePublished(String eventName) { log.add("published " + eventName); }
		public void topicSubscribed(String topic, int qos) { log.add("subscribed " + topic + " " + qos); }
		public void failPublish(String eventName, Throwable t) { log.add("failPublish " + eventName); }
		public void failSubscribe(String topic, Throwable t) { log.add("failSubscribe " + topic); }
		public void failConnect(Throwable t) { log.add("failConnect"); }
		public void failDisconnect(Throwable t) { log.add("failDisconnect"); }
		/**
		 * Arrivals go only to the queue, not the log, so the constructor's log can be compared
		 * exactly.
		 */
		public void messageArrived(String topic, String message) { arrived.add(topic + " " + message); }
		public void generalFail(Throwable t) { log.add("generalFail"); }
	}

	/** A plain client that queues "topic message" for what it receives. */
	static MqttClient other(String id, final BlockingQueue<String> got) throws Exception {
		// Null persistence keeps no files; connect uses Paho's default options.
		MqttClient c = new MqttClient("tcp://127.0.0.1:18830", id, null);
		c.setCallback(new MqttCallback() {
			public void connectionLost(Throwable t) {}
			public void messageArrived(String topic, MqttMessage m) { got.add(topic + " " + new String(m.getPayload())); }
			public void deliveryComplete(IMqttDeliveryToken t) {}
		});
		c.connect();
		return c;
	}

	static String base64(String file) throws Exception {
		// The whole file is encoded, because the TLS constructor takes base64 strings.
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(CERTS + file)));
	}

	@Test
	public void plainAgentConnectsSubscribesPublishesAndReconnects() throws Exception {
		String id = "agent" + System.nanoTime();
		Events ev = new Events();
		// The constructor connects and subscribes before returning, so the status and log are
		// checked right away; the input topic is subscribed at QoS 2.
		PahoAgent agent = new PahoAgent("127.0.0.1", 18830, id, id + "/in", ev);
		assertEquals(MQTTConnectionStatus.Connected, agent.getStatus());
		assertEquals("[connected, subscribed " + id + "/in 2]", ev.log.toString());

		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		MqttClient other = other(id + "o", got);
		other.publish(id + "/in", "hello".getBytes(), 1, false);
		assertEquals(id + "/in hello", ev.arrived.poll(5, TimeUnit.SECONDS));

		// The other client subscribes first so it receives both the agent's publish and the
		// keep-alive, which sendKeepAlive publishes as "keepalive" on keepalive/<id>.
		other.subscribe(new String[] { id + "/out", "keepalive/" + id }, new int[] { 1, 1 });
		agent.publish("ev1", id + "/out", "to other");
		assertEquals(id + "/out to other", got.poll(5, TimeUnit.SECONDS));
		agent.sendKeepAlive();
		assertEquals("keepalive/" + id + " keepalive", got.poll(5, TimeUnit.SECONDS));
		assertTrue(ev.log.contains("published ev1") && ev.log.contains("published keepalive"));

		// A retained message reaches a later subscriber until clearSession removes it.
		agent.publish("r", id + "/ret", "kept", true);
		other.subscribe(id + "/ret", 1);
		assertEquals(id + "/ret kept", got.poll(5, TimeUnit.SECONDS));
		// The poll drains whatever clearSession's publish delivers to the existing subscription;
		// resubscribing afterwards then shows that nothing is retained.
		agent.clearSession(id + "/ret");
		got.poll(5, TimeUnit.SECONDS);
		other.unsubscribe(id + "/ret");
		other.subscribe(id + "/ret", 1);
		assertNull(got.poll(1, TimeUnit.SECONDS));

		// The session survives a disconnect: the subscription still delivers after connect.
		agent.disconnect();
		assertEquals(MQTTConnectionStatus.Disconnect, agent.getStatus());
		assertTrue(ev.log.contains("disconnected"));
		// No new subscribe is made, so the delivery below shows the session kept the subscription.
		agent.connect();
		assertEquals(MQTTConnectionStatus.Connected, agent.getStatus());
		other.publish(id + "/in", "again".getBytes(), 1, false);
		assertEquals(id + "/in again", ev.arrived.poll(5, TimeUnit.SECONDS));

		// After terminate the agent is off the broker: nothing more arrives.
		agent.terminate();
		assertEquals(MQTTConnectionStatus.Disconnect, agent.getStatus());
		other.publish(id + "/in", "late".getBytes(), 1, false);
		assertNull(ev.arrived.poll(1, TimeUnit.SECONDS));
		other.disconnect();

		Events closed = new Events();
		// No broker listens on port 18839, so connecting fails: the status is Problematic and
		// failConnect is logged.
		PahoAgent none = new PahoAgent("127.0.0.1", 18839, id + "x", id, closed);
		assertEquals(MQTTConnectionStatus.Problematic, none.getStatus());
		assertTrue(closed.log.contains("failConnect"));

		// A client that cannot be built is reported, and the constructor returns.
		Events malformed = new Events();
		// A host containing a space cannot form a server URI, so only generalFail is logged.
		new PahoAgent("bad host", 18830, id + "m", id, malformed);
		assertEquals("[generalFail]", malformed.log.toString());
	}

	@Test
	public void tlsAgentConnectsWithPemCertificatesAndRefusesAWrongCa() throws Exception {
		String id = "tls" + System.nanoTime();
		Events ev = new Events();
		// The TLS port takes the CA, client certificate and key as base64, with a JKS keystore.
		PahoAgent agent = new PahoAgent("127.0.0.1", 18831, base64("ca.crt"), base64("client.crt"),
				base64("client.key"), PahoAgent.KeyStoreTypeEnum.JKS, id, id, ev);
		assertEquals(MQTTConnectionStatus.Connected, agent.getStatus());
		// The other client uses the plain port; the broker relays across listeners.
		MqttClient other = other(id + "o", new LinkedBlockingQueue<String>());
		other.publish(id, "secure".getBytes(), 1, false);
		assertEquals(id + " secure", ev.arrived.poll(5, TimeUnit.SECONDS));
		other.disconnect();
		agent.disconnect();

		Events wrong = new Events();
		// The server certificate is not signed by this CA, so the handshake fails.
		PahoAgent refused = new PahoAgent("127.0.0.1", 18831, base64("other-ca.crt"), base64("client.crt"),
				base64("client.key"), PahoAgent.KeyStoreTypeEnum.JKS, id + "w", id, wrong);
		assertEquals(MQTTConnectionStatus.Problematic, refused.getStatus());
		assertTrue(wrong.log.contains("failConnect"));
	}
}
