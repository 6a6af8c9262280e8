/*
 * Exercises AsyncApi, BigCommerceAsyncApi and BigCommerceStoreAsyncApi against a FakeRemote whose
 * handler picks its answer by request path. Each request is started with sendAsync and read back
 * with get. get parses a 200 body into the requested type, returns null on 404 and throws
 * InternalServiceException on 500. The two secret-backed clients take their token from secrets
 * written just before they are built, and the store client also takes its base URL from its
 * secret.
 */
package com.weltarix.lambda.common.remoteapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.type.TypeReference;
import com.weltarix.lambda.common.FakeRemote;
import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.remoteapi.RemoteApi.RequestMethod;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AsyncApiTest {

	/**
	 * Public fields let the JSON mapper fill id and name without setters.
	 */
	public static class Product {
		public int id;
		public String name;
	}

	@SuppressWarnings("deprecation")
	@Test
	void statusDecidesBetweenObjectNullAndError() throws Exception {
		// Any path without its own case, such as /broken, falls to the 500 answer.
		try (FakeRemote server = new FakeRemote(r -> {
			switch (r.path) {
			case "/products/1":
				return new FakeRemote.Answer(200, "{\"id\":1,\"name\":\"Saw\"}");
			case "/products":
				return new FakeRemote.Answer(200, "[{\"id\":1,\"name\":\"Saw\"},{\"id\":2,\"name\":\"Axe\"}]");
			case "/products/9":
				return new FakeRemote.Answer(404, "");
			default:
				return new FakeRemote.Answer(500, "{\"error\":\"down\"}");
			}
		})) {
			AsyncApi<Product> one = new AsyncApi<>(RequestMethod.GET, server.url("/products/1"), null);
			one.sendAsync();
			assertEquals("Saw", one.get(Product.class).name);

			AsyncApi<List<Product>> all = new AsyncApi<>("GET", server.url("/products"), null, null, null, null);
			all.sendAsync();
			// A TypeReference keeps the List<Product> element type that a Class token would lose,
			// so both array entries parse.
			assertEquals(2, all.get(new TypeReference<List<Product>>() {}).size());

			// join waits for the POST to finish, so server.last() below is this request and not an
			// earlier one.
			new AsyncApi<Product>(RequestMethod.POST, server.url("/products"), "{\"name\":\"Saw\"}").sendAsync().join();
			assertEquals("application/json", server.last().headers.getFirst("Content-Type"));

			AsyncApi<Product> missing = new AsyncApi<>(RequestMethod.GET, server.url("/products/9"), null);
			missing.sendAsync();
			assertNull(missing.get(Product.class));

			AsyncApi<Product> failing = new AsyncApi<>(RequestMethod.GET, server.url("/broken"), null);
			failing.sendAsync();
			assertThrows(InternalServiceException.class, () -> failing.get(Product.class));

			StandIns.putSecret("bigc/async-token", "async-token");
			StandIns.putSecret("bigc/store-async", "{\"token\":\"store-async\",\"baseurl\":\"" + server.url("") + "\"}");
			// The last argument names a secret whose plain value goes out as the X-Auth-Token
			// header.
			BigCommerceAsyncApi<Product> bigc = new BigCommerceAsyncApi<>(server.url("/products/1"), "bigc/async-token");
			bigc.sendAsync();
			assertEquals(1, bigc.get(Product.class).id);
			assertEquals(List.of("async-token"), server.last().headers.get("X-Auth-Token"));

			// The path template is resolved against the baseurl field of the JSON secret, and {id}
			// is filled from the map to reach /products/1.
			BigCommerceStoreAsyncApi<Product> store = new BigCommerceStoreAsyncApi<>("bigc/store-async", "GET", "/products/{id}",
					null, null, Map.of("id", "1"), null);
			store.sendAsync();
			assertEquals("Saw", store.get(Product.class).name);
			assertEquals("store-async", server.last().headers.getFirst("X-Auth-Token"));
		}
	}
}
