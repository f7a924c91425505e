/*
 * Tests the REST client classes against an in-process JDK HTTP server that each test starts on a
 * free port. The handler stores the method, headers and body of the latest request in fields. It
 * always answers 200 with a fixed JSON body and a session cookie. Each assertion therefore reads
 * what the most recent request sent. Requests cover JSON and form posts, cookie round trips
 * through the builder, and wrapping of connection and parse failures.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import client.builder.RestClientBuilder;
import client.exception.RestClientException;
import client.reader.ResponseReader;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestClientTest {

	/**
	 * The field names match the JSON keys `name` and `count`, used both when posting and when
	 * reading the reply.
	 */
	static class Item {
		String name;
		int count;
	}

	private HttpServer server;
	private String url;
	private String method;
	private Headers headers;
	private String body;

	@Before
	public void start() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Context "/" matches every path, including `/items`.
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			headers = exchange.getRequestHeaders();
			body = readAll(exchange.getRequestBody());
			// Path=/ lets a cookie store send the cookie back on later requests to `/items`.
			exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
			byte[] bytes = "{\"name\":\"answer\",\"count\":7}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The URL is built only after binding, from the port actually chosen.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void jsonPostSendsEntityAndHeaderAndReadsReply() {
		Item item = new Item();
		item.name = "first";
		item.count = 3;
		// The response is returned unread, so its entity is still available for `ResponseReader`
		// below.
		HttpResponse response = new JsonRestClient<Item>(HttpClients.createDefault())
				.post(item, url, Collections.singletonMap("X-Trace", "t1"));

		assertEquals("POST", method);
		assertEquals("t1", headers.getFirst("X-Trace"));
		assertTrue(headers.getFirst("Content-Type").startsWith("application/json"));
		// The JSON keeps field declaration order, with `name` before `count`.
		assertEquals("{\"name\":\"first\",\"count\":3}", body);
		Item read = ResponseReader.read(response.getEntity(), Item.class);
		assertEquals("answer", read.name);
		assertEquals(7, read.count);
	}

	@Test
	public void formPostEncodesParametersInOrderAndSendsNoBodyForEmptyMap() throws IOException {
		FormUrlEncodedRestClient client = new FormUrlEncodedRestClient(HttpClients.createDefault());
		Map<String, String> params = new LinkedHashMap<>();
		params.put("a", "1");
		params.put("b", "x y");
		// Consuming the entity releases the pooled connection before the same client sends its
		// next request.
		EntityUtils.consume(client.post(params, url, null).getEntity());
		// The `LinkedHashMap` keeps insertion order, and the space is form-encoded as "+": {a=1,
		// b="x y"} gives "a=1&b=x+y".
		assertEquals("a=1&b=x+y", body);
		assertTrue(headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));

		// An empty map sends no entity at all, so the body is empty and there is no Content-Type
		// header.
		EntityUtils.consume(client.post(new LinkedHashMap<>(), url, null).getEntity());
		assertEquals("", body);
		assertNull(headers.getFirst("Content-Type"));
	}

	@Test
	public void builderWithCookieStoreSendsBackServerCookie() throws IOException {
		JsonRestClient<Item> client = new JsonRestClient<>(new RestClientBuilder().withBasicCookieStore().build());
		EntityUtils.consume(client.get(url, null).getEntity());
		// The first request has no cookie yet. The reply's Set-Cookie is stored, and the second
		// request sends only "session=abc", without the Path attribute.
		assertNull(headers.getFirst("Cookie"));
		EntityUtils.consume(client.get(url, null).getEntity());
		assertEquals("session=abc", headers.getFirst("Cookie"));
	}

	@Test
	public void errorsAreWrapped() throws IOException {
		// A socket is bound to get a free port and then closed, so nothing listens there and the
		// connection is refused.
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		try {
			new JsonRestClient<Item>(HttpClients.createDefault()).get("http://127.0.0.1:" + freePort + "/", null);
			fail("expected RestClientException");
		} catch (RestClientException e) {
			// The client turns that refusal into a `RestClientException` whose cause is the
			// underlying `IOException`.
			assertTrue(e.getCause() instanceof IOException);
		}
		try {
			// A non-JSON entity makes `ResponseReader` fail with a message starting "Error while
			// reading response".
			ResponseReader.read(new StringEntity("not json", StandardCharsets.UTF_8), Item.class);
			fail("expected RuntimeException");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Error while reading response"));
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop runs until `read` returns -1 at end of stream and decodes all collected bytes
		// as UTF-8 at once, so multibyte characters split across buffers stay intact.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
