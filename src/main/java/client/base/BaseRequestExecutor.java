package client.base;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Runs a prepared request and returns its response.
 */
public interface BaseRequestExecutor {
	
	/**
	 * 
	 * @param request
	 * @return the response for request
	 */
	HttpResponse execute(HttpUriRequest request);
}
