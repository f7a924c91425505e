/*
 * An HTTP client that sends GET, POST, PUT and DELETE requests whose parameters travel as a UTF-8
 * application/x-www-form-urlencoded body. Each public method names its HTTP method and hands off
 * to sendRequest. sendRequest builds the request with the inherited createRequestBuilder and
 * setHeaders, attaches the form body when there are parameters, and runs it through the inherited
 * execute. The caller gets the raw response and must read and release it.
 */
package client;

import client.base.impl.BaseAbstractRestClient;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FormUrlEncodedRestClient extends BaseAbstractRestClient{

	public FormUrlEncodedRestClient(CloseableHttpClient httpClient) {
		super(httpClient);
	}

	/**
	 * GET never carries a body; any query parameters have to be part of url already.
	 */
	public HttpResponse get(String url, Map<String, String> headers) {
		HttpResponse response = sendRequest(null, url, HttpGet.METHOD_NAME, headers);
		return response;
	}

	public HttpResponse post(Map<String, String> paramMap, String url, Map<String, String> headers) {
		HttpResponse response = sendRequest(paramMap, url, HttpPost.METHOD_NAME, headers);
		return response;
	}

	public HttpResponse put(Map<String, String> paramMap, String url, Map<String, String> headers) {
		HttpResponse response = sendRequest(paramMap, url, HttpPut.METHOD_NAME, headers);
		return response;
	}

	public HttpResponse delete(Map<String, String> paramMap, String url, Map<String, String> headers) {
		HttpResponse response = sendRequest(paramMap, url, HttpDelete.METHOD_NAME, headers);
		return response;
	}

	private HttpResponse sendRequest(Map<String, String> paramMap, String url, String method,
			Map<String, String> headers) {
		RequestBuilder builder = createRequestBuilder(url, method);
		setHeaders(headers, builder);
		// A null or empty map sends no body at all, rather than an empty form.
		if (Objects.nonNull(paramMap) && !paramMap.isEmpty())
			setEntity(paramMap, builder);
		HttpUriRequest request = builder.build();
		HttpResponse response = execute(request);
		return response;
	}

	private void setEntity(Map<String, String> paramMap, RequestBuilder builder) {
		HttpEntity httpEntity = createFormUrlEncodedEntity(paramMap);
		builder.setEntity(httpEntity);
	}

	/**
	 * Pairs follow the map's iteration order, so a HashMap gives no fixed order. Names and values
	 * are percent-encoded with spaces as +: {a="1 2", b="x&y"} becomes a=1+2&b=x%26y in some
	 * order.
	 */
	private HttpEntity createFormUrlEncodedEntity(Map<String, String> paramMap) {
		List<NameValuePair> nvPairs = new ArrayList<NameValuePair>(paramMap.size());
		for (Entry<String, String> entry : paramMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			nvPairs.add(new BasicNameValuePair(key, value));
		}
		HttpEntity urlEncodedEntity = new UrlEncodedFormEntity(nvPairs, StandardCharsets.UTF_8);
		return urlEncodedEntity;
	}
}
