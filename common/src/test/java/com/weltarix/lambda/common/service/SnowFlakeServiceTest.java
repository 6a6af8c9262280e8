/*
 * Runs a prepared query through SnowFlakeService, whose connection settings, including the
 * database, come from a JSON secret. It then checks the per-secret connection cache.
 */
package com.weltarix.lambda.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltarix.lambda.common.StandIns;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class SnowFlakeServiceTest {

	@Test
	void queryRunsInTheSecretsDatabaseOnAReusedConnection() throws Exception {
		StandIns.putSecret("snowflake/reporting",
				"{\"db\":\"snowdb\",\"warehouse\":\"REPORTING_WH\",\"user\":\"lambda\",\"password\":\"lambda-pw\"}");
		StandIns.sql("", "CREATE DATABASE IF NOT EXISTS snowdb");
		StandIns.sql("snowdb", "CREATE TABLE IF NOT EXISTS sales (region VARCHAR(10), total INT)", "DELETE FROM sales",
				"INSERT INTO sales VALUES ('north', 10), ('south', 20)");

		SnowFlakeService service = SnowFlakeService.getInstance();
		// "south" binds to the placeholder, and the query finds table sales in snowdb, the
		// database named by the secret's db field.
		ResultSet rs = service.executePreparedSQL("snowflake/reporting", "SELECT total FROM sales WHERE region = ?", "south");
		assertTrue(rs.next());
		assertEquals(20, rs.getInt(1));

		Connection conn = service.getConnection("snowflake/reporting");
		// Two calls for the same secret return the very same Connection while it is open.
		assertSame(conn, service.getConnection("snowflake/reporting"));
		conn.close();
		// Once the cached connection is closed, getConnection opens a new one instead of returning
		// the closed one.
		assertNotSame(conn, service.getConnection("snowflake/reporting"));
	}
}
