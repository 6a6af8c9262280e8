/*
 * Checks that TokenService logs in with form-encoded credentials from a secret, caches the token
 * it gets back and fetches a new one after expiry. It also checks that ResponsysAsyncApi sends
 * that cached token. A counter in the handler numbers each login, so the values rsys-1 and rsys-2
 * show how many logins took place.
 */
package com.weltarix.lambda.common.remoteapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltarix.lambda.common.FakeRemote;
import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.exception.InternalServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TokenServiceTest {

	@Test
	void responsysCallCarriesTheTokenFromTheTokenService() throws Exception {
		AtomicInteger logins = new AtomicInteger();
		// The token route reports issuedAt as the current time, so expiry counts from the moment
		// of each login.
		try (FakeRemote server = new FakeRemote(r -> r.path.equals("/auth/v1/token")
				? new FakeRemote.Answer(200, "{\"authToken\":\"rsys-" + logins.incrementAndGet() + "\",\"issuedAt\":"
						+ System.currentTimeMillis() + ",\"endPoint\":\"https://api\"}")
				: new FakeRemote.Answer(200, "[{\"list\":\"customers\"}]"))) {
			StandIns.putSecret("responsys/creds", "{\"user_name\":\"api user\",\"password\":\"pw\"}");
			TokenService.Token token = TokenService.getInstance().getResponsysToken(server.url("/auth/v1/token"), "responsys/creds", 60000);
			assertEquals("rsys-1", token.getToken());
			assertEquals("https://api", token.getEndPoint());
			FakeRemote.Received tokenCall = server.last();
			// The fields are compared as a set because their order in the body is not fixed. The
			// space in the user name is form-encoded as '+'.
			assertTrue(List.of(tokenCall.body.split("&")).containsAll(List.of("user_name=api+user", "password=pw", "auth_type=password")));

			// This client gets its token through TokenService with the same URL, secret and
			// timeout, so it reuses rsys-1 instead of logging in again.
			ResponsysAsyncApi<List<Map<String, String>>> api = new ResponsysAsyncApi<>(RemoteApi.RequestMethod.GET,
					server.url("/rest/api/v1.3/lists"), server.url("/auth/v1/token"), "responsys/creds", 60000, new HashMap<>(), null);
			api.sendAsync();
			assertTrue(api.get().body().contains("customers"));
			// The token goes into the Authorization header as is, with no scheme prefix.
			assertEquals("rsys-1", server.last().headers.getFirst("Authorization"));
			assertEquals(1, logins.get());

			// valid for tokenTimeout - 5000 ms after issuedAt, then fetched again
			Thread.sleep(600);
			// With a 5500 ms timeout the token stays valid for 5500 - 5000 = 500 ms. The 600 ms
			// sleep outlasts that, so a second login returns rsys-2.
			assertEquals("rsys-2", TokenService.getInstance().getResponsysToken(server.url("/auth/v1/token"), "responsys/creds", 5500).getToken());

			// A timeout of 4999 ms, below the 5000 ms margin, ends in InternalServiceException.
			assertThrows(InternalServiceException.class,
					() -> TokenService.getInstance().getResponsysToken(server.url("/auth/v1/token"), "responsys/creds", 4999));
		}
	}
}
