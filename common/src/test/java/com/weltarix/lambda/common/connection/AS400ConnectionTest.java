/*
 * Checks that the connection factory hands out one cached JDBC connection and one signed-on IFS
 * AS400 object, and returns the same instance on repeated calls. renewConnections replaces both,
 * closing or disconnecting the old ones. getAS400Connection(true) forces a new connection, which
 * later non-forced calls then reuse. The DB secret is written once before all tests, since the
 * factory needs its address and credentials.
 */
package com.weltarix.lambda.common.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.as400.access.AS400;
import com.weltarix.lambda.common.StandIns;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AS400ConnectionTest {

	@BeforeAll
	static void secret() throws Exception {
		StandIns.putDbSecret();
	}

	@Test
	void connectionIsReusedUntilRenewedOrForced() throws Exception {
		ConnectionFactory factory = ConnectionFactory.getInstance();
		Connection first = factory.getAS400Connection();
		assertSame(first, factory.getAS400Connection());
		// A trivial query on the system dummy table shows the connection is live, not merely
		// created.
		assertTrue(first.prepareStatement("SELECT 1 FROM SYSIBM.SYSDUMMY1").executeQuery().next());

		factory.renewConnections();
		Connection renewed = factory.getAS400Connection();
		assertNotSame(first, renewed);
		// Renewal closes the previous connection, so a caller still holding it has a closed
		// handle.
		assertTrue(first.isClosed());

		Connection forced = factory.getAS400Connection(true);
		assertNotSame(renewed, forced);
		// A forced connection becomes the cached one that non-forced calls return.
		assertSame(forced, factory.getAS400Connection(false));
	}

	@SuppressWarnings("deprecation")
	@Test
	void deprecatedFactoryLikewise() throws Exception {
		// The deprecated factory in the as400 package keeps the same reuse and forcing behaviour.
		com.weltarix.lambda.common.as400.ConnectionFactory factory = com.weltarix.lambda.common.as400.ConnectionFactory.getInstance();
		Connection first = factory.getConnection();
		assertSame(first, factory.getConnection());
		assertNotSame(first, factory.getConnection(true));
	}

	@Test
	void fileConnectionIsSignedOnAndReusedUntilRenewed() throws Exception {
		ConnectionFactory factory = ConnectionFactory.getInstance();
		AS400 first = factory.getIFSConnection();
		assertTrue(first.isConnected(AS400.FILE));
		assertEquals("LAMBDA", first.getUserId());
		assertSame(first, factory.getIFSConnection());

		factory.renewConnections();
		AS400 renewed = factory.getIFSConnection();
		assertNotSame(first, renewed);
		assertTrue(renewed.isConnected(AS400.FILE));
		// The no-argument isConnected checks every service, so the old object is cut off entirely,
		// not just from the file service.
		assertFalse(first.isConnected());
	}
}
