package com.mibelia.tvimc.VVS.VVNetwork;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import retrofit.RestAdapter;
import retrofit.client.Request;
import retrofit.client.UrlConnectionClient;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * A Retrofit 1.9 client for one host. Over https it presents the client certificate given with
 * setClientCertificate. Answers are read with Gson, except String answers, which are the body text
 * as it comes ("OK"). The adapter and services are built on first use and rebuilt after any
 * setter.
 */
public class VVRESTClient {

	private String hostName;
	private SSLSocketFactory sslSocketFactory;
	private Converter converter = new TextOrGsonConverter(new Gson());
	private RestAdapter restAdapter;
	private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	public synchronized void setClientCertificate(PKCS12 p12) {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(p12.getKeyManagers(), null, null);
			sslSocketFactory = context.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
			sslSocketFactory = null;
		}
		reset();
	}

	/** The endpoint every service path is appended to, without a trailing "/". */
	public synchronized void setHostName(String endpoint) {
		hostName = endpoint;
		reset();
	}

	public synchronized void setConverter(Converter converter) {
		this.converter = converter;
		reset();
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> T getService(Class<T> cls) {
		if (restAdapter == null) {
			restAdapter = new RestAdapter.Builder()
					.setEndpoint(hostName)
					.setClient(new UrlConnectionClient() {
						@Override
						protected HttpURLConnection openConnection(Request request) throws IOException {
							HttpURLConnection connection = super.openConnection(request);
							if (sslSocketFactory != null && connection instanceof HttpsURLConnection) {
								((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
							}
							return connection;
						}
					})
					.setConverter(converter)
					.build();
		}
		T service = (T) services.get(cls);
		if (service == null) {
			service = restAdapter.create(cls);
			services.put(cls, service);
		}
		return service;
	}

	private void reset() {
		restAdapter = null;
		services.clear();
	}

	/**
	 * Gson for everything but String answers, which are returned as the raw body text.
	 */
	private static class TextOrGsonConverter extends GsonConverter {

		TextOrGsonConverter(Gson gson) {
			super(gson);
		}

		@Override
		public Object fromBody(TypedInput body, Type type) throws ConversionException {
			if (type != String.class) return super.fromBody(body, type);
			try {
				InputStream in = body.in();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				in.close();
				return new String(out.toByteArray(), "UTF-8").trim();
			} catch (IOException e) {
				throw new ConversionException(e);
			}
		}
	}
}
