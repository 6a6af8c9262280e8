/*
 * Checks that BigCProxyController, reached through an APIRequestHandler, forwards a request to a
 * local fake store and relays the store's answer. The store's token and base URL come from a JSON
 * secret written under the name in TOKENPATH, so that secret is stored before the handler handles
 * anything. A second request, to a path the proxy has no config for, yields a 500 without reaching
 * the store.
 */
package com.weltarix.lambda.common.bigcproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.weltarix.lambda.common.FakeRemote;
import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.http.APIRequestHandler;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BigCProxyControllerTest {

	/**
	 * Registers the same singleton controller for PUT and GET with the pattern /bigc/.*, so every
	 * path below /bigc/ reaches it and the controller alone decides whether a path is known.
	 */
	static class ProxyHandler extends APIRequestHandler {
		ProxyHandler() {
			controllers.register("PUT", "/bigc/.*", BigCProxyController.getInstance());
			controllers.register("GET", "/bigc/.*", BigCProxyController.getInstance());
		}
	}

	@Test
	void requestIsForwardedToTheStoreApiAndItsAnswerReturned() throws Exception {
		try (FakeRemote store = new FakeRemote(r -> new FakeRemote.Answer(201, "{\"id\":42,\"name\":\"Hammer\"}",
				Map.of("X-Rate-Limit-Requests-Left", "99")))) {
			// The base URL in the secret is the fake server's own URL, so the forwarded call lands
			// on it.
			StandIns.putSecret(System.getenv("TOKENPATH"), "{\"token\":\"store-token\",\"baseurl\":\"" + store.url("") + "\"}");
			ProxyHandler handler = new ProxyHandler();
			APIGatewayProxyRequestEvent request = new APIGatewayProxyRequestEvent().withHttpMethod("PUT")
					.withPath("/bigc/products/42").withPathParameters(Map.of("productId", "42"))
					.withQueryStringParameters(Map.of("include", "variants"))
					.withHeaders(Map.of("X-Channel-Id", "7", "requestid", "proxy-1")).withBody("{\"name\":\"Hammer\"}");

			APIGatewayProxyResponseEvent response = handler.handleRequest(request, mock(Context.class));
			assertEquals(201, response.getStatusCode());
			assertEquals("{\"id\":42,\"name\":\"Hammer\"}", response.getBody());
			// The store sent this header in mixed case, but the response carries it under the
			// lower-case name.
			assertEquals("99", response.getHeaders().get("x-rate-limit-requests-left"));

			FakeRemote.Received sent = store.last();
			assertEquals("PUT", sent.method);
			// The incoming /bigc/products/42 goes out as /v3/catalog/products/42, with the query,
			// the token from the secret and the channel header carried along.
			assertEquals("/v3/catalog/products/42", sent.path);
			assertEquals("include=variants", sent.query);
			assertEquals("store-token", sent.headers.getFirst("X-Auth-Token"));
			assertEquals("7", sent.headers.getFirst("X-Channel-Id"));
			assertEquals("{\"name\":\"Hammer\"}", sent.body);

			APIGatewayProxyResponseEvent unknown = handler.handleRequest(
					new APIGatewayProxyRequestEvent().withHttpMethod("GET").withPath("/bigc/orders").withHeaders(Map.of()),
					mock(Context.class));
			assertEquals(500, unknown.getStatusCode());
			// The error body names the path that had no proxy config.
			assertTrue(unknown.getBody().contains("Config not found for path:/bigc/orders"));
			// The count is still one, so the unknown path failed before any call to the store.
			assertEquals(1, store.received.size());
		}
	}
}
