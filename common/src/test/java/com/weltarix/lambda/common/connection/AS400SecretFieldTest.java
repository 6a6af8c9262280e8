/*
 * Stores a DB secret that has an address and user id but no password field. It then checks that
 * asking for the JDBC connection fails with a DBException carrying the fixed message for a missing
 * password.
 */
package com.weltarix.lambda.common.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.exception.DBException;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Runs in the surefire execution whose DBSECRETNAME names a secret that this test writes. */
@Tag("other-db-secret")
class AS400SecretFieldTest {

	@Test
	void dbSecretWithoutPasswordIsADBException() throws Exception {
		StandIns.putSecret(System.getenv("DBSECRETNAME"), "{\"ipaddress\":\"127.0.0.1\",\"userId\":\"lambda\"}");
		DBException e = assertThrows(DBException.class, () -> ConnectionFactory.getInstance().getAS400Connection());
		assertEquals("Database Password is required.", e.getMessage());
	}
}
