/*
 * An HTTP client whose request bodies are objects of type T written as JSON with Gson. get, post,
 * put and delete each pass their method name to sendRequest, which builds the request through the
 * inherited helpers and adds a JSON body when an entity is given. It then runs the request with
 * the inherited execute. Responses are returned unread; turning the body back into an object is
 * left to the caller.
 */
package client;

import client.base.impl.BaseAbstractRestClient;

import com.google.gson.Gson;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;

public class JsonRestClient<T> extends BaseAbstractRestClient {

	/**
	 * Used for every request of this client. The one-argument constructor makes a default Gson,
	 * which drops null fields and escapes HTML characters; the two-argument form lets the caller
	 * choose the settings.
	 */
	private Gson gson;

	public JsonRestClient(CloseableHttpClient httpClient) {
		super(httpClient);
		gson = new Gson();
	}

	public JsonRestClient(CloseableHttpClient httpClient, Gson gson) {
		super(httpClient);
		this.gson = gson;
	}

	public HttpResponse get(String url, Map<String, String> headers) {
		HttpResponse response = sendRequest(null, url, HttpGet.METHOD_NAME, headers);
		return response;
	}

	public HttpResponse post(T entity, String url, Map<String, String> headers) {
		HttpResponse response = sendRequest(entity, url, HttpPost.METHOD_NAME, headers);
		return response;
	}

	public HttpResponse put(T entity, String url, Map<String, String> headers) {
		HttpResponse response = sendRequest(entity, url, HttpPut.METHOD_NAME, headers);
		return response;
	}

	public HttpResponse delete(T entity, String url, Map<String, String> headers) {
		HttpResponse response = sendRequest(entity, url, HttpDelete.METHOD_NAME, headers);
		return response;
	}

	private HttpResponse sendRequest(T entity, String url, String method, Map<String, String> headers) {
		RequestBuilder builder = createRequestBuilder(url, method);
		setHeaders(headers, builder);
		// A null entity means no body is sent, not a JSON null literal.
		if (entity != null)
			setEntity(entity, builder);
		HttpUriRequest request = builder.build();
		HttpResponse response = execute(request);
		return response;
	}

	private void setEntity(T entity, RequestBuilder builder) {
		String jsonEntity = convertEntityToJsonString(entity);
		HttpEntity httpEntity = createHttpEntity(jsonEntity);
		builder.setEntity(httpEntity);
	}

	/**
	 * Fields are written by name, e.g. a DigestModel with only signMethod set becomes
	 * {"signMethod":"pkcs7Attached"}.
	 */
	private String convertEntityToJsonString(T entity) {
		String jsonEntity = gson.toJson(entity);
		return jsonEntity;
	}

	private HttpEntity createHttpEntity(String entity) {
		// Body is JSON text, with content type application/json; charset=UTF-8.
		HttpEntity httpEntity = EntityBuilder.create()
				.setContentType(ContentType.APPLICATION_JSON).setText(entity).build();
		return httpEntity;
	}
}
