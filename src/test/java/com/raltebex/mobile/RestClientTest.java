/*
 * Tests RestClient against a local HttpServer that answers every request with its method, URI,
 * Authorization header and body, joined by spaces. The status is 401 when the path ends in
 * "denied" and 200 otherwise. A new server starts before each test and stops after it. The call
 * helper adds the same two parameters every time, so the expected strings show where RestClient
 * places them and how it encodes them.
 */
package com.raltebex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RestClient's request forms, credentials and answers, against a server that echoes what it got. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {
	private HttpServer server;
	private String base;

	@Before
	public void echo() throws Exception {
		// Port 0 lets the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String got = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Authorization") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] body = got.getBytes(StandardCharsets.UTF_8);
			// The exact body length is declared, so the client can read the whole echo.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("denied") ? 401 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/dws/userapi/";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String call(String url, RequestMethod method) throws Exception {
		RestClient client = new RestClient(base + url, "127.0.0.1", 80, "ana", "ana123");
		client.AddParam("type", "voice mail");
		client.AddParam("msg", "ñ&1");
		client.Execute(method);
		// A 401 answer is not an exception: the code is checked and the echoed body is still
		// returned.
		assertEquals(url.endsWith("denied") ? 401 : 200, client.getResponseCode());
		return client.getResponse();
	}

	@Test
	public void paramsGoInQueryOrFormBodyWithBasicCredentials() throws Exception {
		// Basic credentials are the Base64 of "ana:ana123".
		String auth = "Basic " + Base64.getEncoder().encodeToString("ana:ana123".getBytes(StandardCharsets.UTF_8));
		// For GET and DELETE the parameters follow the query, joined with "&" and form-encoded: a
		// space becomes "+", ñ becomes %C3%B1 in UTF-8, and & becomes %26. A space already in the
		// address becomes %20. POST and PUT send the same text as the body and leave the query
		// empty.
		assertEquals("GET /dws/userapi/message?Full=1&type=voice+mail&msg=%C3%B1%261 " + auth + " ",
				call("message?Full=1", RequestMethod.GET));
		assertEquals("GET /dws/userapi/directory?CompleteName=ana%20l%C3%B3pez&type=voice+mail&msg=%C3%B1%261 " + auth + " ",
				call("directory?CompleteName=ana lópez", RequestMethod.GET));
		assertEquals("DELETE /dws/userapi/message?type=voice+mail&msg=%C3%B1%261 " + auth + " ",
				call("message", RequestMethod.DELETE));
		assertEquals("POST /dws/userapi/call " + auth + " type=voice+mail&msg=%C3%B1%261", call("call", RequestMethod.POST));
		assertEquals("PUT /dws/userapi/social.user " + auth + " type=voice+mail&msg=%C3%B1%261",
				call("social.user", RequestMethod.PUT));
		assertEquals("GET /dws/userapi/denied?type=voice+mail&msg=%C3%B1%261 " + auth + " ", call("denied", RequestMethod.GET));
	}

	@Test
	public void failedConnectionThrowsAndLeavesNoResponse() {
		// With the server stopped the connection is refused, so Execute must throw and getResponse
		// stays null.
		server.stop(0);
		RestClient client = new RestClient(base + "login", "127.0.0.1", 80, "ana", "ana123");
		try {
			client.Execute(RequestMethod.GET);
			fail("no server answered");
		} catch (Exception expected) {
			assertNull(client.getResponse());
		}
	}
}
