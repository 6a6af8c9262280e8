/*
 * Checks how SyncApi and its secret-backed and XML variants build requests: path templating, query
 * strings, default headers, bodies and uploads. An echo server answers each request with its
 * method and body, so a response body shows what was sent, and server.last() exposes the path,
 * query and headers. One test points a client at a port with nothing listening to see the failure
 * surface as InternalServiceException.
 */
package com.weltarix.lambda.common.remoteapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltarix.lambda.common.FakeRemote;
import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.remoteapi.RemoteApi.RequestMethod;

import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SyncApiTest {

	/**
	 * Answers 200 with "METHOD body", so a POST carrying {"a":1} comes back as "POST {"a":1}".
	 */
	private static FakeRemote echo() throws Exception {
		return new FakeRemote(r -> new FakeRemote.Answer(200, r.method + " " + r.body));
	}

	@Test
	void getWithQueryAndPathParameters() throws Exception {
		try (FakeRemote server = echo()) {
			// {id} in the path is filled from the path-parameter map and the query map becomes
			// day=mon. Accept: application/json is sent even though the header map passed in is
			// empty.
			HttpResponse<String> response = new SyncApi("GET", server.url("/stores/{id}/hours"), new HashMap<>(),
					Map.of("day", "mon"), Map.of("id", "17"), null).send();
			assertEquals(200, response.statusCode());
			assertEquals("/stores/17/hours", server.last().path);
			assertEquals("day=mon", server.last().query);
			assertEquals("application/json", server.last().headers.getFirst("Accept"));
		}
	}

	@Test
	void postAndPutCarryTheirBodies() throws Exception {
		try (FakeRemote server = echo()) {
			assertEquals("POST {\"a\":1}", new SyncApi(RequestMethod.POST, server.url("/items"), "{\"a\":1}").send().body());
			assertEquals("application/json", server.last().headers.getFirst("Content-Type"));
			assertEquals("PUT {\"a\":2}", new SyncApi(RequestMethod.PUT, server.url("/items/1"), new HashMap<>(), "{\"a\":2}").send().body());
			// The method given as the lowercase string "post" still goes out as POST.
			assertEquals("POST {\"a\":3}", new SyncApi("post", server.url("/items"), null, "{\"a\":3}").send().body());
			// sendFile sends the bytes with a multipart/form-data content type on the PUT.
			assertEquals("PUT file-bytes", new SyncApi(RequestMethod.PUT, server.url("/upload"), null).sendFile("file-bytes".getBytes()).body());
			assertTrue(server.last().headers.getFirst("Content-Type").startsWith("multipart/form-data"));
			// sendFile on a GET client ends in InternalServiceException.
			assertThrows(InternalServiceException.class, () -> new SyncApi(RequestMethod.GET, server.url("/upload"), null).sendFile(new byte[1]));
		}
	}

	@Test
	void retriesEndInAnErrorWhenTheServerIsGone() throws Exception {
		int port;
		// Binding port 0 and closing the socket at once gives a port that normally has no
		// listener, so the connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		SyncApi api = new SyncApi(RequestMethod.GET, "http://127.0.0.1:" + port + "/gone", null);
		InternalServiceException e = assertThrows(InternalServiceException.class, api::send);
		// Once its attempts fail, the client wraps the IOException in InternalServiceException
		// with a message naming the target URL.
		assertTrue(e.getMessage().startsWith("IOException for http://127.0.0.1:" + port));
	}

	public static class Order {
		public String id = "A1";
		public int qty = 2;
	}

	@SuppressWarnings("deprecation")
	@Test
	void bigCommerceAndHighJumpForms() throws Exception {
		try (FakeRemote server = echo()) {
			StandIns.putSecret("bigc/token", "plain-token");
			// This baseurl carries its own path, /stores/abc, which the store client puts ahead of
			// its relative template.
			StandIns.putSecret("bigc/store-sync", "{\"token\":\"store-token\",\"baseurl\":\"" + server.url("/stores/abc") + "\"}");

			assertEquals("POST {\"q\":1}", new BigCommerceSyncApi(RequestMethod.POST, server.url("/v3/x"), "bigc/token", "{\"q\":1}").send().body());
			assertEquals("plain-token", server.last().headers.getFirst("X-Auth-Token"));

			// "v3/catalog/{id}" has no leading slash, yet it joins to /stores/abc/v3/catalog/9.
			// limit=5 comes from the query map.
			new BigCommerceStoreSyncApi("bigc/store-sync", "GET", "v3/catalog/{id}", null, Map.of("limit", "5"), Map.of("id", "9"), null).send();
			assertEquals("/stores/abc/v3/catalog/9", server.last().path);
			assertEquals("limit=5", server.last().query);
			assertEquals("store-token", server.last().headers.getFirst("X-Auth-Token"));

			// HighJumpSyncApi POSTs the object marshalled as XML with a declaration, and Order's
			// fields appear as child elements in declaration order.
			new HighJumpSyncApi(server.url("/hj/orders"), new Order()).send();
			assertEquals("POST", server.last().method);
			assertEquals("application/xml", server.last().headers.getFirst("Content-Type"));
			assertTrue(server.last().body.startsWith("<?xml"));
			assertTrue(server.last().body.contains("<id>A1</id><qty>2</qty>"));
		}
	}
}
