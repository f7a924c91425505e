package client.exception;

/**
 * Unchecked wrapper for an I/O failure while a request is executed.
 */
public class RestClientException extends RuntimeException {

	public RestClientException(String message, Throwable cause) {
		// The cause is kept so callers can reach the original I/O failure.
		super(message, cause);
	}
}
