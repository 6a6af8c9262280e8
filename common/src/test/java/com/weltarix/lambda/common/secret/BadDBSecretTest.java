package com.weltarix.lambda.common.secret;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.exception.DBException;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Runs in its own surefire execution, where DBSECRETNAME names a secret with a field DBConfig lacks. */
@Tag("other-db-secret")
class BadDBSecretTest {

	@Test
	void unknownFieldInTheDbSecretIsADBException() throws Exception {
		// "user" stands where the valid secret uses "userId". The unknown field makes getDBConfig
		// fail with DBException instead of ignoring it.
		StandIns.putSecret(System.getenv("DBSECRETNAME"), "{\"ipaddress\":\"127.0.0.1\",\"user\":\"lambda\",\"password\":\"x\"}");
		assertThrows(DBException.class, SecretsManager::getDBConfig);
	}
}
