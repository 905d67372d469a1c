/*
 * Builds and caches Apache HttpClient instances that present a client certificate from a PKCS12
 * keystore in the raw resources. Each sharedInstance overload loads the keystore, builds a
 * TrustedSSLSocketFactory with strict hostname checking, registers https on 443 and plain http on
 * 80, and wraps a ThreadSafeClientConnManager in a DefaultHttpClient. The first overload sets its
 * own pool and timeout limits, and the second uses the caller's params. Each overload keeps its
 * client in its own static field and returns it on later calls. A failed build returns null and is
 * tried again on the next call.
 */
package com.mibelia.tvimc.Utilities;

import android.content.Context;

import com.mibelia.tvimc.R;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

    /**
     * Cache for the first overload; null until a build succeeds.
     */
    private static HttpClient sharedClient = null;
    private static HttpClient sharedClientPar = null;
    /**
     * Shared by both overloads; closed right after loading and again in finally, in case a step
     * before the first close threw.
     */
    private static InputStream keyInput;

    public static HttpClient sharedInstance(Context context) {
        // Stays null if any setup step throws, so the caller receives null.
        HttpClient resClient = null;
        if (sharedClient == null) {
            try {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                KeyStore ks = KeyStore.getInstance("PKCS12");
                keyInput = context.getResources().openRawResource(R.raw.cliente);
                // The keystore password comes from a string resource and is used both to open the
                // keystore and to initialise the key manager.
                ks.load(keyInput, context.getResources().getString(R.string.compartir_google_plus1).toCharArray());
                keyInput.close();
                keyManagerFactory.init(ks, context.getResources().getString(R.string.compartir_google_plus1).toCharArray());

                SSLSocketFactory sslFactory = new TrustedSSLSocketFactory(ks, keyManagerFactory);
                sslFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("https", sslFactory, 443));
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                // 30000 ms, used both as the wait for a pooled connection and as the connect
                // timeout.
                int timeout = 30000;

                HttpParams params = new BasicHttpParams();

                // At most 10 connections per route and 50 in total.
                ConnPerRoute connPerRoute = new ConnPerRouteBean(10);
                ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
                ConnManagerParams.setMaxTotalConnections(params, 50);
                ConnManagerParams.setTimeout(params, timeout);

                HttpConnectionParams.setConnectionTimeout(params, timeout);

                ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
                sharedClient = new DefaultHttpClient(cm, params);
                resClient = sharedClient;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (keyInput != null) keyInput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            resClient = sharedClient;
        }
        return resClient;
    }

    /**
     * The first caller's params set the pool and timeout limits here. Which keystore resource is loaded
     * depends on whether Utils.url contains the given host string.
     */
    public static HttpClient sharedInstance(Context context, HttpParams params) {
        HttpClient resClient = null;
        if (sharedClientPar == null) {
            try {
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                KeyStore kst = KeyStore.getInstance("PKCS12");
                if (Utils.url.contains("203.0.113.51"))
                    keyInput = context.getResources().openRawResource(R.raw.desarrollo);
                else keyInput = context.getResources().openRawResource(R.raw.cliente);
                kst.load(keyInput, context.getResources().getString(R.string.compartir_google_plus1).toCharArray());
                keyInput.close();
                keyManagerFactory.init(kst, context.getResources().getString(R.string.compartir_google_plus1).toCharArray());

                SSLSocketFactory sslFactory = new TrustedSSLSocketFactory(kst, keyManagerFactory);
                sslFactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("https", sslFactory, 443));
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                // The caller's params configure both the connection manager and the client.
                ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

                sharedClientPar = new DefaultHttpClient(cm, params);
                resClient = sharedClientPar;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (keyInput != null) keyInput.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            resClient = sharedClientPar;
        }
        return resClient;
    }
}
