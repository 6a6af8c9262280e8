/*
 * Runs RDSDataAccessObject and RDSDbService against a SQL database reached over JDBC, seeded once
 * with three store rows and accessed with a password read from a secret. One test checks that a
 * prepared query binds its arguments, and that a later query still succeeds after the server kills
 * the service's cached connection. The other test checks that a blank URL, user or secret name is
 * refused.
 */
package com.weltarix.lambda.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.dao.RDSDataAccessObject;
import com.weltarix.lambda.common.exception.InternalServiceException;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RDSDbServiceTest {

	private static final String URL = "jdbc:mariadb://127.0.0.1:3306/rdsdb";

	@BeforeAll
	static void data() throws Exception {
		StandIns.putSecret("rds/password", "lambda-pw");
		StandIns.sql("", "CREATE DATABASE IF NOT EXISTS rdsdb");
		StandIns.sql("rdsdb", "CREATE TABLE IF NOT EXISTS stores (id INT PRIMARY KEY, zip CHAR(5), name VARCHAR(40))",
				"DELETE FROM stores", "INSERT INTO stores VALUES (1, '75201', 'Main St'), (2, '75201', 'Elm St'), (3, '10001', 'Broadway')");
	}

	@Test
	void preparedQueryBindsItsValues() throws Exception {
		// "75201" and 1 bind to the two placeholders in order. Ids 1 and 2 share that zip, and id
		// > 1 leaves only Elm St.
		ResultSet rs = new RDSDataAccessObject().executePreparedSQL(URL, "lambda", "rds/password",
				"SELECT name FROM stores WHERE zip = ? AND id > ? ORDER BY id", "75201", 1);
		assertTrue(rs.next());
		assertEquals("Elm St", rs.getString(1));
		assertFalse(rs.next());

		// the server ends the cached connection, as it does after its idle timeout
		long id;
		// The test relies on getConnection with the same URL, user and secret returning the
		// connection the DAO just used, so its CONNECTION_ID names the one to kill.
		try (Statement st = RDSDbService.getInstance().getConnection(URL, "lambda", "rds/password").createStatement();
				ResultSet idRow = st.executeQuery("SELECT CONNECTION_ID()")) {
			idRow.next();
			id = idRow.getLong(1);
		}
		StandIns.sql("", "KILL CONNECTION " + id);
		// This query can succeed only if the service notices the dead connection and opens a new
		// one.
		rs = new RDSDataAccessObject().executePreparedSQL(URL, "lambda", "rds/password", "SELECT name FROM stores WHERE id = ?", 3);
		assertTrue(rs.next());
		assertEquals("Broadway", rs.getString(1));
	}

	@Test
	void missingSettingsAreRefused() {
		RDSDbService service = RDSDbService.getInstance();
		assertThrows(InternalServiceException.class, () -> service.executePreparedSQL("", "lambda", "rds/password", "SELECT 1"));
		// The ?x=1 and ?x=2 suffixes make each URL differ from the plain one the other test
		// connects with.
		assertThrows(InternalServiceException.class, () -> service.executePreparedSQL(URL + "?x=1", null, "rds/password", "SELECT 1"));
		assertThrows(InternalServiceException.class, () -> service.executePreparedSQL(URL + "?x=2", "lambda", "", "SELECT 1"));
	}
}
