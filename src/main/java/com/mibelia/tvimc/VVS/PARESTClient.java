/*
 * Keeps one REST client for the whole app and hands out the VVSNetworkInterface service built from
 * it. The client is set up once, when the class loads, with a client certificate read from a raw
 * resource and with the server base address.
 */
package com.mibelia.tvimc.VVS;

import com.mibelia.tvimc.MibeliaApplication;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.VVNetwork.PKCS12;
import com.mibelia.tvimc.VVS.VVNetwork.VVRESTClient;

import retrofit.converter.Converter;

public class PARESTClient extends VVRESTClient {
	private static PARESTClient sharedClient;
	/**
	 * Drops the last character of Utils.url, such as a trailing slash, so interface paths that
	 * begin with "/" join without a double slash; Utils.url must not be empty.
	 */
	public static final String BASE_URL = Utils.url.substring(0, Utils.url.length() - 1);

	static {
		sharedClient = new PARESTClient();
		PKCS12 p12 = new PKCS12(MibeliaApplication.getAppContext().getResources().openRawResource(R.raw.desarrollo),MibeliaApplication.getAppContext().getResources().getString(R.string.compartir_google_plus1));
		sharedClient.setClientCertificate(p12);
		sharedClient.setHostName(BASE_URL);
	}
	
	public static VVSNetworkInterface getService() {
		return sharedClient.getService(VVSNetworkInterface.class);
	}
	
	/**
     * Replace the default converter with a custom one
     */
    @Override
    public void setConverter(Converter converter) {
		super.setConverter(converter);
	}
}
