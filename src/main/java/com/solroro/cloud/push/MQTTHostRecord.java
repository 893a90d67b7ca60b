/*
 * Mutable holder for one broker's host, alias, ports, SSL choice and certificate strings.
 */
package com.solroro.cloud.push;

public class MQTTHostRecord {
	public String host;
	public String alias;
	public int port;
	public int secure_port;
	public boolean use_ssl;
	public String client_cert_public;
	public String client_cert_key;
	public String ca_cert_public;
}
