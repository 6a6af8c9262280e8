/*
 * Checks that asking for the DAX client while USEDAX is true and no endpoint is set fails with a
 * DBException naming the missing endpoint. There is no fallback to the plain DynamoDB client.
 */
package com.weltarix.lambda.common.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weltarix.lambda.common.exception.DBException;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Runs in its own surefire execution, with USEDAX=true and no DAXENDPOINT. */
@Tag("dax-without-endpoint")
class DaxSettingTest {

	@Test
	void daxWithoutEndpointIsRefused() {
		DBException e = assertThrows(DBException.class, () -> ConnectionFactory.getInstance().getDaxConnection());
		assertEquals("Dax endpoint is required.", e.getMessage());
	}
}
