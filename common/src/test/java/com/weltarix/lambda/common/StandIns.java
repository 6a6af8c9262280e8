package com.weltarix.lambda.common;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * What the tests write to and read from the stand-ins that stubs/run.sh starts: the Secrets
 * Manager store, the SNS publish log and the MariaDB behind the database stand-ins.
 */
public final class StandIns {

	private StandIns() {
	}

	public static void putSecret(String name, String value) throws IOException {
		Path dir = Path.of(System.getenv("STUB_SECRETS_DIR"));
		Files.createDirectories(dir);
		// The name is URL-encoded so a path such as auth/basic becomes one file name,
		// auth%2Fbasic.
		Files.writeString(dir.resolve(URLEncoder.encode(name, StandardCharsets.UTF_8)), value);
	}

	/** The DB secret that DBSECRETNAME names, for the MariaDB user the stand-in's script creates. */
	public static void putDbSecret() throws IOException {
		// These credentials must match those mariadb() logs in with.
		putSecret(System.getenv("DBSECRETNAME"), "{\"ipaddress\":\"127.0.0.1\",\"userId\":\"lambda\",\"password\":\"lambda-pw\"}");
	}

	/** The tests' own connection to a MariaDB database, as the user the stand-in's script creates. */
	public static Connection mariadb(String database) throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + database, "lambda", "lambda-pw");
	}

	/** Runs statements in a MariaDB database through the tests' own connection. */
	public static void sql(String database, String... statements) throws SQLException {
		// Statements run in order on one connection; the first failure throws and skips the rest.
		try (Connection conn = mariadb(database); Statement st = conn.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	public static List<String> published() throws IOException {
		Path log = Path.of(System.getenv("STUB_SNS_LOG"));
		// No log file yet means nothing was published, so the list is empty.
		return Files.exists(log) ? Files.readAllLines(log) : List.of();
	}
}
