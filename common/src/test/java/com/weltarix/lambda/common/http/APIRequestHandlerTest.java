/*
 * Checks how APIRequestHandler routes requests to registered controllers and turns their results
 * into API Gateway responses. Routes match on method and either an exact path or a regular
 * expression, with an optional default controller for anything else. Success bodies become JSON
 * with content-type and CORS headers and a requestid that is echoed or generated. Exceptions
 * become JSON error bodies whose status depends on the exception. Warm-up and load-cache events
 * are answered without calling the controller.
 */
package com.weltarix.lambda.common.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.amazonaws.services.lambda.runtime.Context;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyRequestEvent;
import com.amazonaws.services.lambda.runtime.events.APIGatewayProxyResponseEvent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weltarix.lambda.common.controller.RequestController;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidAuthWarning;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class APIRequestHandlerTest {

	private static final ObjectMapper mapper = new ObjectMapper();
	private final Context context = mock(Context.class);

	/**
	 * One public field, so the body serializes as an object with a single greeting key.
	 */
	static class Greeting extends ResponseBody {
		public String greeting;

		Greeting(String greeting) {
			this.greeting = greeting;
		}
	}

	/** Answers with the name it was registered under, or throws what it is given. */
	static class NamedController extends RequestController {
		final String name;
		final Exception failure;
		/**
		 * Each loadCache call adds its table list, so a test can check both what was passed and
		 * how often.
		 */
		final List<List<String>> cacheLoads = new ArrayList<>();
		/**
		 * Counts handleRequest calls, letting tests prove the controller was skipped.
		 */
		int calls;

		NamedController(String name, Exception failure) {
			this.name = name;
			this.failure = failure;
		}

		@Override
		public ResponseBody handleRequest(APIGatewayProxyRequestEvent apiRequest, ApiResponseHeader headers)
				throws InvalidRequestWarning, InternalServiceException {
			calls++;
			// The throws are split by type because handleRequest declares only these two checked
			// exceptions, so anything else is cast to RuntimeException.
			if (failure instanceof InvalidRequestWarning) {
				throw (InvalidRequestWarning) failure;
			} else if (failure instanceof InternalServiceException) {
				throw (InternalServiceException) failure;
			} else if (failure != null) {
				throw (RuntimeException) failure;
			}
			return new Greeting(name);
		}

		@Override
		public void loadCache(List<String> tables) {
			cacheLoads.add(tables);
		}
	}

	static class Handler extends APIRequestHandler {
		Handler(boolean withDefault) {
			controllers.register("GET", "/items", new NamedController("exact", null));
			// /items/[0-9]+ is a regular expression, so /items/42 reaches this controller while
			// /items goes to the exact route.
			controllers.register("GET", "/items/[0-9]+", new NamedController("regex", null));
			controllers.register("POST", "/bad", new NamedController("bad", new InvalidRequestWarning("zip is wrong")));
			controllers.register("POST", "/auth", new NamedController("auth", new InvalidAuthWarning("no entry")));
			// This exception carries its own status of 503. The one below has none and becomes
			// 500.
			controllers.register("POST", "/down", new NamedController("down", new InternalServiceException("backend down", 503)));
			controllers.register("POST", "/fault", new NamedController("fault", new InternalServiceException("plain fault")));
			controllers.register("POST", "/crash", new NamedController("crash", new IllegalStateException("boom")));
			// Without a default, an unmatched path fails, as noMatchingControllerIs500 shows.
			if (withDefault) {
				controllers.registerDefault(new NamedController("default", null));
			}
		}

		/**
		 * Returns the instance the registry holds, so its counters can be read after a request.
		 */
		NamedController controller(String method, String path) throws InternalServiceException {
			return (NamedController) controllers.getController(method, path);
		}
	}

	private static APIGatewayProxyRequestEvent request(String method, String path, Map<String, String> headers, String body) {
		return new APIGatewayProxyRequestEvent().withHttpMethod(method).withPath(path).withHeaders(headers).withBody(body);
	}

	private static JsonNode json(APIGatewayProxyResponseEvent response) throws Exception {
		return mapper.readTree(response.getBody());
	}

	@Test
	void routesExactRegexAndDefaultWithHeaders() throws Exception {
		Handler handler = new Handler(true);
		// The requestid sent in the headers comes back in the response headers.
		APIGatewayProxyResponseEvent exact = handler.handleRequest(request("GET", "/items", Map.of("requestid", "req-1"), null), context);
		assertEquals(200, exact.getStatusCode());
		assertEquals("exact", json(exact).get("greeting").asText());
		assertEquals("application/json", exact.getHeaders().get("Content-Type"));
		assertEquals("*", exact.getHeaders().get("Access-Control-Allow-Origin"));
		assertEquals("*", exact.getHeaders().get("Access-Control-Allow-Methods"));
		assertEquals("req-1", exact.getHeaders().get("requestid"));

		APIGatewayProxyResponseEvent regex = handler.handleRequest(request("GET", "/items/42", null, null), context);
		assertEquals("regex", json(regex).get("greeting").asText());
		// No requestid was sent, so the handler generated one. fromString throws unless it is a
		// UUID.
		UUID.fromString(regex.getHeaders().get("requestid"));

		// /other matches neither route, so the default controller answers.
		assertEquals("default", json(handler.handleRequest(request("GET", "/other", Map.of(), null), context)).get("greeting").asText());
	}

	@Test
	void noMatchingControllerIs500() throws Exception {
		APIGatewayProxyResponseEvent response = new Handler(false).handleRequest(request("GET", "/other", Map.of(), null), context);
		assertEquals(500, response.getStatusCode());
		// The 500 body names the method and path that found no controller.
		assertTrue(json(response).get("errorDetails").asText().startsWith("invalid controller for method:GET path:/other"));
	}

	@Test
	void exceptionsBecomeErrorBodies() throws Exception {
		Handler handler = new Handler(false);
		APIGatewayProxyResponseEvent bad = handler.handleRequest(request("POST", "/bad", Map.of("requestid", "r-bad"), "{}"), context);
		// InvalidRequestWarning maps to 400. The exception message goes in errorDetails and the
		// requestid is copied into the body.
		assertEquals(400, bad.getStatusCode());
		JsonNode badBody = json(bad);
		assertEquals("zip is wrong", badBody.get("errorDetails").asText());
		assertEquals("Error", badBody.get("message").asText());
		assertEquals(400, badBody.get("code").asInt());
		assertEquals("r-bad", badBody.get("requestId").asText());
		// Error responses carry the same CORS header as successes.
		assertEquals("*", bad.getHeaders().get("Access-Control-Allow-Origin"));

		APIGatewayProxyResponseEvent auth = handler.handleRequest(request("POST", "/auth", Map.of(), null), context);
		// InvalidAuthWarning maps to 401 with the message Unauthorized.
		assertEquals(401, auth.getStatusCode());
		assertEquals("Unauthorized", json(auth).get("message").asText());

		// The status set on the exception is used as the response status.
		assertEquals(503, handler.handleRequest(request("POST", "/down", Map.of(), null), context).getStatusCode());
		APIGatewayProxyResponseEvent fault = handler.handleRequest(request("POST", "/fault", Map.of(), null), context);
		assertEquals(500, fault.getStatusCode());
		assertEquals("plain fault", json(fault).get("errorDetails").asText());
		APIGatewayProxyResponseEvent crash = handler.handleRequest(request("POST", "/crash", Map.of(), null), context);
		// An unexpected runtime exception still yields a JSON 500 carrying its message.
		assertEquals(500, crash.getStatusCode());
		assertEquals("boom", json(crash).get("errorDetails").asText());
	}

	@Test
	void warmAndLoadCacheEventsSkipTheController() throws Exception {
		Handler handler = new Handler(false);
		// The warmer header makes the handler answer WARMED without calling the controller.
		APIGatewayProxyResponseEvent warm = handler.handleRequest(request("GET", "/items", Map.of("FUNCTION_WARMER_EVENT", "true"), null), context);
		assertEquals("WARMED", warm.getBody());
		assertEquals(0, handler.controller("GET", "/items").calls);

		APIGatewayProxyResponseEvent load = handler.handleRequest(
				request("GET", "/items", Map.of("LOAD_CACHE_EVENT", "true"), "[\"stores\",\"prices\"]"), context);
		assertEquals("CACHE_LOADED", load.getBody());
		assertEquals(List.of(List.of("stores", "prices")), handler.controller("GET", "/items").cacheLoads);
		assertEquals(0, handler.controller("GET", "/items").calls);
		// A requestid is supplied even for these special events.
		assertNotNull(load.getHeaders().get("requestid"));
	}
}
