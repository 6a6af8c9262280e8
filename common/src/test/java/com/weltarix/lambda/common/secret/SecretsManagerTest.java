/*
 * Checks SecretsManager lookups: a plain secret read by name or by ARN, a JSON secret read as a
 * key-value map, the database config built from a JSON secret, and the errors for a null or
 * unknown name.
 */
package com.weltarix.lambda.common.secret;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.exception.InternalServiceException;

import java.util.Map;

import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;

import org.junit.jupiter.api.Test;

class SecretsManagerTest {

	private final SecretsManager secrets = SecretsManager.getInstance();

	@Test
	void secretByNameAndByArn() throws Exception {
		StandIns.putSecret("app/plain", "s3cret");
		StandIns.putSecret("app/keys", "{\"URI\":\"http://127.0.0.1/token\",\"CLIENTID\":\"abc\"}");
		assertEquals("s3cret", secrets.getSecret("app/plain"));
		// The ARN ends in secret:app/plain and resolves to the same value as the bare name.
		assertEquals("s3cret", secrets.getSecret("arn:aws:secretsmanager:us-east-1:000000000000:secret:app/plain"));
		// getSecretKeyMap parses the JSON object into a map of its top-level fields.
		assertEquals(Map.of("URI", "http://127.0.0.1/token", "CLIENTID", "abc"), secrets.getSecretKeyMap("app/keys"));
	}

	@Test
	void dbConfigThroughDbSecretName() throws Exception {
		StandIns.putSecret("test/db", "{\"ipaddress\":\"127.0.0.1\",\"userId\":\"lambda\",\"password\":\"lambda-pw\"}");
		// getDBConfig takes no name, so it reads "test/db" only if that is the secret this run's
		// environment names for the database.
		DBConfig config = SecretsManager.getDBConfig();
		assertEquals("127.0.0.1", config.getIpaddress());
		assertEquals("lambda", config.getUserId());
		assertEquals("lambda-pw", config.getPassword());
	}

	@Test
	void missingSecret() {
		// A null name ends in InternalServiceException instead of an SDK exception.
		assertThrows(InternalServiceException.class, () -> secrets.getSecret(null));
		// the SDK's own exception reaches the caller, as it does against AWS
		assertThrows(ResourceNotFoundException.class, () -> secrets.getSecret("app/missing"));
	}
}
