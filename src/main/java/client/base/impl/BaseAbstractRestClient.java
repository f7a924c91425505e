/*
 * Holds the one CloseableHttpClient shared by the subclasses and gives them request building,
 * header copying, execution and shutdown. This object owns the client: close shuts it, and execute
 * must not be called after that.
 */
package client.base.impl;

import client.base.BaseRequestExecutor;
import client.exception.RestClientException;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;

public abstract class BaseAbstractRestClient implements BaseRequestExecutor {
	
	private CloseableHttpClient client;
	
	public BaseAbstractRestClient(CloseableHttpClient httpClient) {
		this.client = httpClient;
	}

	@Override
	public HttpResponse execute(HttpUriRequest request) {
		HttpResponse response = null;
		try {
			// I/O failures become the unchecked RestClientException; a response with an error
			// status is returned normally.
			response = client.execute(request);
		} catch (IOException e) {
			throw new RestClientException("Exception while executing request", e);
		}
		return response;
	}
	
	public RequestBuilder createRequestBuilder(String url, String method) {
		RequestBuilder builder = RequestBuilder.create(method).setUri(url);
		return builder;
	}
	
	public void setHeaders(Map<String, String> headers, RequestBuilder builder) {
		if (Objects.nonNull(headers))
			headers.forEach((n, v) -> {
				// addHeader appends, so a name already on the builder gets a second header rather
				// than being replaced.
				builder.addHeader(n, v);
			});
	}
	
	public void close() {
		try {
			client.close();
		} catch (IOException e) {
			// Only the text of the IOException goes into the message; it is not attached as the
			// cause.
			throw new RuntimeException("Error while closing rest client " + e);
		}
	}
}
