/*
 * Runs each token factory against a FakeRemote server, writing each token path's secret first so
 * the factory reads the server's URL from it. The checks look at the recorded request bodies and
 * headers, the token taken from each JSON answer, the exceptions raised on refusals, and how
 * getToken reuses a cached token until its lifetime runs out.
 */
package com.weltarix.lambda.common.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltarix.lambda.common.FakeRemote;
import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.exception.InternalServiceException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class TokenFactoriesTest {

	@Test
	void clientCredentialsGrantsReturnTheirTokens() throws Exception {
		// /refused gets a 401; any other path gets a token named after it, e.g. /lto yields
		// tok-lto.
		try (FakeRemote server = new FakeRemote(r -> r.path.equals("/refused")
				? new FakeRemote.Answer(401, "{\"error\":\"invalid_client\"}")
				: new FakeRemote.Answer(200, "{\"access_token\":\"tok-" + r.path.substring(1) + "\",\"expires_in\":3600}"))) {
			StandIns.putSecret("oauth/lto", "{\"URI\":\"" + server.url("/lto") + "\",\"CLIENTID\":\"app 1\",\"CLIENTSECRET\":\"s&cret\"}");
			assertEquals("tok-lto", oAuthClientCredentialLTO.getInstance().refreshToken("oauth/lto").getToken());
			// The space in "app 1" is sent as + and the & in "s&cret" as %26.
			assertEquals("grant_type=client_credentials&client_id=app+1&client_secret=s%26cret", server.last().body);
			assertEquals("application/x-www-form-urlencoded", server.last().headers.getFirst("Content-Type"));

			StandIns.putSecret("oauth/basic", "{\"URI\":\"" + server.url("/basic") + "\",\"CLIENTID\":\"app2\",\"USERNAME\":\"u\",\"PASSWORD\":\"p\"}");
			// This factory sends only the client id in the body and puts USERNAME and PASSWORD
			// into a Basic Authorization header instead.
			assertEquals("tok-basic", oAuthClientCredential.getInstance().refreshToken("oauth/basic").getToken());
			assertEquals("grant_type=client_credentials&client_id=app2", server.last().body);
			assertEquals("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8)),
					server.last().headers.getFirst("Authorization"));
			StandIns.putSecret("oauth/refused", "{\"URI\":\"" + server.url("/refused") + "\",\"CLIENTID\":\"app2\",\"USERNAME\":\"u\",\"PASSWORD\":\"x\"}");
			// A 401 answer surfaces as InternalServiceException.
			assertThrows(InternalServiceException.class, () -> oAuthClientCredential.getInstance().refreshToken("oauth/refused"));
		}
	}

	@Test
	void getTokenReusesATokenUntilItExpires() throws Exception {
		// nanoTime makes every token distinct, and /short answers with a lifetime of 0 seconds.
		try (FakeRemote server = new FakeRemote(r -> new FakeRemote.Answer(200,
				"{\"access_token\":\"tok" + System.nanoTime() + "\",\"expires_in\":" + (r.path.equals("/short") ? 0 : 3600) + "}"))) {
			StandIns.putSecret("oauth/long", "{\"URI\":\"" + server.url("/long") + "\",\"CLIENTID\":\"a\",\"CLIENTSECRET\":\"b\"}");
			StandIns.putSecret("oauth/short", "{\"URI\":\"" + server.url("/short") + "\",\"CLIENTID\":\"a\",\"CLIENTSECRET\":\"b\"}");
			oAuthClientCredentialLTO factory = oAuthClientCredentialLTO.getInstance();
			String first = factory.getToken("oauth/long");
			assertEquals(first, factory.getToken("oauth/long"));
			// The second call was served from the cache, so the server saw one request.
			assertEquals(1, server.received.size());

			// A lifetime of 0 sets the expiry to the fetch moment, and isExpired uses >=, so each
			// call fetches again: 1 earlier request plus 2 here gives 3.
			String expired = factory.getToken("oauth/short");
			assertTrue(!expired.equals(factory.getToken("oauth/short")));
			assertEquals(3, server.received.size());
		}
	}

	@Test
	void mudraAndResponsysTokensAndTheirFailures() throws Exception {
		// Answers by path; any path not listed gets a 401.
		try (FakeRemote server = new FakeRemote(r -> {
			switch (r.path) {
			case "/mudra":
				return new FakeRemote.Answer(200, "{\"IsSuccess\":true,\"Response\":{\"AuthToken\":\"mudra-token\"}}");
			case "/mudra-refused":
				return new FakeRemote.Answer(200, "{\"IsSuccess\":false,\"Messages\":[\"bad key\"],\"ErrorCode\":\"E1\"}");
			case "/responsys":
				return new FakeRemote.Answer(200, "{\"authToken\":\"rsys-token\",\"issuedAt\":1700000000,\"endPoint\":\"x\"}");
			default:
				return new FakeRemote.Answer(401, "{\"error\":\"denied\"}");
			}
		})) {
			StandIns.putSecret("oauth/mudra", "{\"uri\":\"" + server.url("/mudra") + "\",\"app_name\":\"shop\",\"secret_key\":\"k\",\"duration\":\"600\"}");
			assertEquals("mudra-token", oAuthClientCredentiaeMudra.getInstance().refreshToken("oauth/mudra").getToken());
			// The lower-case secret keys app_name and secret_key are sent as the JSON fields
			// AppName and SecretKey.
			assertEquals("{\"AppName\":\"shop\",\"SecretKey\":\"k\"}", server.last().body);
			StandIns.putSecret("oauth/mudra-refused", "{\"uri\":\"" + server.url("/mudra-refused") + "\",\"app_name\":\"shop\",\"secret_key\":\"x\",\"duration\":\"600\"}");
			// A 200 answer whose IsSuccess is false still raises InternalServiceException.
			assertThrows(InternalServiceException.class, () -> oAuthClientCredentiaeMudra.getInstance().refreshToken("oauth/mudra-refused"));

			StandIns.putSecret("oauth/rsys", "{\"uri\":\"" + server.url("/responsys") + "\",\"username\":\"api\",\"password\":\"p&w=1+%\",\"authtype\":\"password\",\"duration\":\"600\"}");
			assertEquals("rsys-token", oAuthClientCredentiaResponsys.getInstance().refreshToken("oauth/rsys").getToken());
			// Every reserved character of the password is form-encoded: & to %26, = to %3D, + to
			// %2B and % to %25.
			assertEquals("auth_type=password&user_name=api&password=p%26w%3D1%2B%25", server.last().body);
			StandIns.putSecret("oauth/rsys-refused", "{\"uri\":\"" + server.url("/denied") + "\",\"username\":\"api\",\"password\":\"bad\",\"authtype\":\"password\",\"duration\":\"600\"}");
			// A 401 from the unlisted path raises InternalServiceException.
			assertThrows(InternalServiceException.class, () -> oAuthClientCredentiaResponsys.getInstance().refreshToken("oauth/rsys-refused"));
		}
	}
}
