package com.mibelia.tvimc.Utilities;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * An Apache SSLSocketFactory whose TLS sockets present the client certificate held by the given
 * key managers, and check the server against the system's trusted authorities. Host names are
 * still checked by the factory's hostname verifier.
 */
public class TrustedSSLSocketFactory extends SSLSocketFactory {

	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustedSSLSocketFactory(KeyStore keyStore, KeyManagerFactory keyManagerFactory) throws Exception {
		super(keyStore);
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
