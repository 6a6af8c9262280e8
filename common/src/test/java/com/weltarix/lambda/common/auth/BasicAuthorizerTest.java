/*
 * Checks BasicAuthorizer.validateBasicAuth against credentials stored as a secret: a matching
 * header passes twice, while a wrong-case password, a blank header, the scheme word alone and
 * credentials without a colon each throw InvalidAuthWarning.
 */
package com.weltarix.lambda.common.auth;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.exception.InvalidAuthWarning;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class BasicAuthorizerTest {

	/**
	 * Builds the header value as "Basic " plus the Base64 of "user:password" in UTF-8.
	 */
	private static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void credentialsFromTheSecretPassOthersAreRefused() throws Exception {
		StandIns.putSecret("auth/basic", "{\"USERNAME\":\"partner\",\"PASSWORD\":\"Pa55word\"}");
		// "Partner" passes though the secret holds "partner", so the user name's letter case is
		// not compared.
		assertTrue(BasicAuthorizer.validateBasicAuth("auth/basic", basic("Partner:Pa55word")));
		// remembered: the same header passes again
		assertTrue(BasicAuthorizer.validateBasicAuth("auth/basic", basic("Partner:Pa55word")));

		// Differs from the stored pair only in the password's letter case and is refused, so the
		// password is compared exactly.
		assertThrows(InvalidAuthWarning.class, () -> BasicAuthorizer.validateBasicAuth("auth/basic", basic("partner:pa55word")));
		assertThrows(InvalidAuthWarning.class, () -> BasicAuthorizer.validateBasicAuth("auth/basic", " "));
		assertThrows(InvalidAuthWarning.class, () -> BasicAuthorizer.validateBasicAuth("auth/basic", "Basic"));
		assertThrows(InvalidAuthWarning.class, () -> BasicAuthorizer.validateBasicAuth("auth/basic", basic("partner")));
	}
}
