/*
 * Extends HttpClientBuilder with chainable setup steps that return this, so build() can follow
 * them directly. SignClientMediator calls httpsWithAllValidCertificates before building its
 * client.
 */
package client.builder;

import javax.net.ssl.SSLContext;

import org.apache.http.client.CookieStore;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;

public class RestClientBuilder extends HttpClientBuilder {
	
	public final RestClientBuilder withBasicCookieStore() {
		CookieStore cookies = new BasicCookieStore();
		setDefaultCookieStore(cookies);
		return this;
	}
	
	public final RestClientBuilder httpsWithAllValidCertificates() {
		try {
			// No key or trust material is loaded into this SSL context, and host names are checked
			// in the browser-compatible way. Any error is rethrown unchecked, with only its text
			// kept.
			SSLContext sslContext = new SSLContextBuilder()
		            						.build();
			setSslcontext(sslContext)
		              .setHostnameVerifier(new BrowserCompatHostnameVerifier());
		} catch (Exception e) {
			throw new RuntimeException("Error while building https client " + e);
		}
		return this;
	}
}
