package com.weltarix.stubs.jdbc;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.withSettings;

import com.ibm.as400.access.AS400JDBCConnection;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import org.mockito.AdditionalAnswers;

/**
 * Stand-in JDBC driver for the IBM i database (jt400, jdbc:as400:) and Snowflake (jdbc:snowflake:),
 * handing their SQL to the local MariaDB on port 3306.
 * <ul>
 * <li>jdbc:as400://HOST;...: MariaDB on HOST, database QGPL, with sql_mode ANSI_QUOTES. The library
 * list is not modelled. The connection is an AS400JDBCConnection whose every call goes to the
 * MariaDB connection. A batch runs row by row, so a failing row leaves the rows before it in the
 * open transaction.</li>
 * <li>jdbc:snowflake://...?db=X&warehouse=Y: MariaDB on 127.0.0.1, database X.</li>
 * </ul>
 * The user and password go to MariaDB unchanged.
 */
public class StandInDriver implements Driver {

	private static final String AS400 = "jdbc:as400:";
	private static final String SNOWFLAKE = "jdbc:snowflake:";
	private static final org.mariadb.jdbc.Driver mariadb = new org.mariadb.jdbc.Driver();

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && (url.startsWith(AS400) || url.startsWith(SNOWFLAKE));
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		if (url.startsWith(AS400)) {
			String rest = url.substring(AS400.length() + 2);
			int end = rest.indexOf(';');
			String host = end >= 0 ? rest.substring(0, end) : rest;
			Connection conn = mariadb.connect("jdbc:mariadb://" + host + ":3306/QGPL?sessionVariables=sql_mode=ANSI_QUOTES&useBulkStmts=false&useBulkStmtsForInserts=false", info);
			return mock(AS400JDBCConnection.class, withSettings().defaultAnswer(AdditionalAnswers.delegatesTo(conn)));
		}
		String db = null;
		int query = url.indexOf('?');
		if (query >= 0) {
			for (String pair : url.substring(query + 1).split("&")) {
				if (pair.startsWith("db=")) {
					db = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
				}
			}
		}
		if (db == null) {
			throw new SQLException("no db in " + url);
		}
		return mariadb.connect("jdbc:mariadb://127.0.0.1:3306/" + db, info);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
