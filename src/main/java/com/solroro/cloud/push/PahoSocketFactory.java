/*
 * Builds TLS socket factories for the MQTT client. One method returns a factory with platform
 * defaults. The other path decodes base64 text into PEM data for a CA certificate, a client
 * certificate and a client private key, then parses them with Bouncy Castle. The CA goes into a
 * trust store and the client certificate and key go into a key store, both held in memory and of
 * the requested type. Those stores set up a TLS context whose socket factory is returned.
 */
package com.solroro.cloud.push;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;

public class PahoSocketFactory {

	/**
	 * Standard base64 decoder with no line-break handling. The output length is the input length
	 * minus trailing '=' characters, minus one byte per four-character group. Null input gives
	 * null.
	 */
	private static byte[] base64Decode(String data) {
		if (data == null) {
			return null;
		}

		byte[] bytes = data.getBytes();

		int nbytes;
		for (nbytes = bytes.length; bytes[nbytes - 1] == '='; nbytes--)
			;
		nbytes -= bytes.length / 4;
		byte[] result = new byte[nbytes];

		// Rewrites the copied bytes in place to 6-bit values: 'A'–'Z' become 0–25, 'a'–'z' become
		// 26–51, '0'–'9' become 52–61, '+' becomes 62, '/' becomes 63, and padding becomes 0.
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == '=') {
				bytes[i] = 0;
			} else if (bytes[i] == '/') {
				bytes[i] = 63;
			} else if (bytes[i] == '+') {
				bytes[i] = 62;
			} else if (bytes[i] >= '0' && bytes[i] <= '9') {
				bytes[i] = (byte) (bytes[i] + 4);
			} else if (bytes[i] >= 'a' && bytes[i] <= 'z') {
				bytes[i] = (byte) (bytes[i] - 71);

			} else if (bytes[i] >= 'A' && bytes[i] <= 'Z') {
				bytes[i] = (byte) (bytes[i] - 65);
			}
		}

		int i = 0, j = 0;
		// Each group of four 6-bit values yields three bytes. The loop stops before a final group
		// that yields only one or two bytes.
		for (; j < result.length - 2; j += 3, i += 4) {
			result[j] = (byte) ((bytes[i] << 2 & 255) | (bytes[i + 1] >>> 4 & 0x3));
			result[j + 1] = (byte) ((bytes[i + 1] << 4 & 255) | (bytes[i + 2] >>> 2 & 0xF));
			result[j + 2] = (byte) ((bytes[i + 2] << 6 & 255) | bytes[i + 3] & 0x3F);
		}

		// Writes the last one or two bytes. For "TWE=", the values 19, 22, 4, 0 give 76|1 = 77,
		// then 96|1 = 97, that is "Ma". When the length is a multiple of three, both tests fail
		// and nothing is written.
		if (j < result.length) {
			result[j] = (byte) ((bytes[i] << 2 & 255) | (bytes[i + 1] >>> 4 & 0x3));
		}
		if (++j < result.length) {
			result[j] = (byte) ((bytes[i + 1] << 4 & 255) | (bytes[i + 2] >>> 2 & 0xF));
		}
		return result;
	}

	/**
	 * init with nulls makes the TLS context use the platform's default key managers, trust
	 * managers and random source.
	 */
	public static SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, null);
		SSLSocketFactory factory = sslContext.getSocketFactory();
		return factory;
	}

	/**
	 * @param caInputStream
	 *            the CA certificate as InputStream
	 * @param crtInputStream
	 *            the Client certificate as InputStream
	 * @param keyInputStream
	 *            the Client private key as InputStream
	 * @param password
	 *            the password to protect client key
	 * @param keyStoreType
	 *            the type of the key stores to create
	 * @return SSLSocketFactory configured with given certificates
	 * @throws IOException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws KeyManagementException
	 */
	public static SSLSocketFactory getSocketFactory(final InputStream caInputStream, final InputStream crtInputStream,
			final InputStream keyInputStream, final String password, String keyStoreType) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException,
			KeyManagementException {

		// Registers Bouncy Castle for PEM parsing. addProvider returns -1 and changes nothing if
		// it is already installed, so repeat calls add no duplicate.
		Security.addProvider(new BouncyCastleProvider());

		PEMReader reader = new PEMReader(new InputStreamReader(caInputStream));
		// The first two streams must each hold a PEM certificate, and the key stream a key pair;
		// anything else fails the cast.
		X509Certificate caCrt = (X509Certificate) reader.readObject();
		reader.close();

		reader = new PEMReader(new InputStreamReader(crtInputStream));
		X509Certificate crt = (X509Certificate) reader.readObject();
		reader.close();

		// The password finder is consulted only when the PEM key is encrypted.
		reader = new PEMReader(new InputStreamReader(keyInputStream), new PasswordFinder() {
			@Override
			public char[] getPassword() {
				return password.toCharArray();
			}
		});
		KeyPair key = (KeyPair) reader.readObject();
		reader.close();

		// Create a default store and put a CA certificate in it
		KeyStore caKs = KeyStore.getInstance(keyStoreType);
		caKs.load(null, null);
		caKs.setCertificateEntry("ca-certificate", caCrt);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(caKs);

		KeyStore ks = KeyStore.getInstance(keyStoreType);
		ks.load(null, null);
		ks.setCertificateEntry("certificate", crt);
		// The key entry's chain is just the client certificate. The same password protects the
		// entry and unlocks the key manager, and a mismatch would raise UnrecoverableKeyException.
		ks.setKeyEntry("private-key", key.getPrivate(), password.toCharArray(), new Certificate[] {
				crt });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());

		SSLContext context = SSLContext.getInstance("TLS");
		// A null random source lets the context use its default.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		SSLSocketFactory ssf = context.getSocketFactory();
		return ssf;
	}

	public static SSLSocketFactory getSocketFactoryFromBase64(String caCertBase64, String clientCertBase64,
			String clientKeyBase64, String password, String keyStoreType) throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {
		// Each of the three strings must be non-null, since a null decodes to a null array that
		// cannot back a stream.
		return getSocketFactory(

		new ByteArrayInputStream(base64Decode(caCertBase64)),

		new ByteArrayInputStream(base64Decode(clientCertBase64)),

		new ByteArrayInputStream(base64Decode(clientKeyBase64)), password, keyStoreType);
	}

}
