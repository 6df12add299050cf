package com.allalin.gd14rec.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;

/**
 * HTTPS trusting the certificates of the given key store; cookies are kept between requests. The
 * caller owns (and closes) the stream.
 */
@SuppressWarnings("deprecation")
public class MyHttpClient extends DefaultHttpClient {
	private KeyStore trusted;

	public MyHttpClient(InputStream keystore) throws Exception {
		byte[] data = keystore.readAllBytes();
		Exception error = null;
		// The platform's type first (BKS on Android), then the other common ones.
		for (String type : new String[] { KeyStore.getDefaultType(), "BKS", "JKS" }) {
			try {
				KeyStore ks = KeyStore.getInstance(type);
				ks.load(new ByteArrayInputStream(data), null);
				trusted = ks;
				return;
			} catch (Exception e) {
				if (error == null)
					error = e;
			}
		}
		throw error;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		try {
			SchemeRegistry registry = SchemeRegistryFactory.createDefault();
			registry.register(new Scheme("https", new SSLSocketFactory(trusted), 443));
			return new PoolingClientConnectionManager(registry);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
