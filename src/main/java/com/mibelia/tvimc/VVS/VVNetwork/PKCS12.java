package com.mibelia.tvimc.VVS.VVNetwork;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * A client certificate loaded from a PKCS12 stream; the same password opens the file and its
 * private key. If the stream cannot be loaded, the error is printed and no key managers are
 * offered, so connections go out without a client certificate.
 */
public class PKCS12 {

	private KeyManager[] keyManagers;

	public PKCS12(InputStream p12, String password) {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(p12, password.toCharArray());
			p12.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password.toCharArray());
			keyManagers = kmf.getKeyManagers();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (p12 != null) p12.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Null when the certificate could not be loaded. */
	public KeyManager[] getKeyManagers() {
		return keyManagers;
	}
}
