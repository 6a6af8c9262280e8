/*
 * Opens and caches JDBC connections to Snowflake and runs parameterized queries over them. Each
 * connection is keyed by a secret path whose secret supplies db, warehouse, user and password.
 * getConnection reuses the cached connection for a path if it still reports valid. Otherwise it
 * calls getSnowConnection to read the secret and open a new one, replacing the cache entry.
 * executePreparedSQL always obtains its connection through getConnection, and the static map is
 * shared by every caller of the single instance.
 */
package com.weltarix.lambda.common.service;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.handler.HandleCacher;
import com.weltarix.lambda.common.secret.SecretsManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.snowflake.client.jdbc.SnowflakeDriver;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnowFlakeService {

	private static final Logger logger = LogManager.getLogger(SnowFlakeService.class);

	private static SnowFlakeService single_instance = null;

	private static final String region = System.getenv("AWS_REGION");


	/**
	 * Holds one connection per password path. A stale entry is overwritten by its replacement,
	 * never removed.
	 */
	private static final Map<String,Connection> connections = new HashMap<String,Connection>();

	private SnowFlakeService() {
		HandleCacher.getInstance().addHandle(this);
		
	}

	public static SnowFlakeService getInstance() {
		if (single_instance == null) {
			single_instance = new SnowFlakeService();
		}
		return single_instance;
	}


	/**
	 * Validity is rechecked on every call. A timeout of 0 to isValid means the check itself has no
	 * time limit. Any failure, including a secret lookup, driver or SQL error, is wrapped in
	 * InternalServiceException.
	 */
	public Connection getConnection(String passwordPath) throws InternalServiceException {
		//validate every time, else create
		try {
			Connection conn = connections.get(passwordPath);
			if(conn==null || !conn.isValid(0)) {
				conn =  getSnowConnection(passwordPath);
				connections.put(passwordPath, conn);
			}			
			return conn;
		} catch (Exception e) {
			throw new InternalServiceException(e);
		}
	}




	public Connection getSnowConnection(String passwordPath )
			throws SQLException, ClassNotFoundException, InternalServiceException {
		//load secrets
		SecretsManager sm = SecretsManager.getInstance();
		// The secret is read on every new connection, not cached, so a changed password takes
		// effect on the next reconnect.
		HashMap<String, String> snowFlake = sm.getSecretKeyMap(passwordPath);
		
		// db and warehouse go into the URL query string. user and password travel separately in
		// the Properties passed to the driver.
		String db = snowFlake.get("db");
      String warehouse = snowFlake.get("warehouse");
      String user = snowFlake.get("user");
		String password = snowFlake.get("password");
      
      // append db and warehouse to URL
      String url = "jdbc:snowflake://snowflake-account.example:443/?db="+db+"&warehouse="+warehouse;
      // add user and password to properties
      Properties prop = new Properties();
      prop.put("user", user);
      prop.put("password", password);
   
      // Register JDBC driver.
		Class.forName("net.snowflake.client.jdbc.SnowflakeDriver");
		
		// initiate a connection.
		DriverManager.registerDriver(new SnowflakeDriver());
      // Opens a new connection each time. Caching is done only by getConnection, so callers of
      // this method own the returned connection.
      Connection conn =  DriverManager.getConnection(url, prop);
      
		return conn;
			
	}

	/**
	 * Values bind in order to the placeholders, starting at index 1; for example, two values fill
	 * ?1 and ?2. The caller must close the returned ResultSet, which also closes the statement;
	 * the connection stays cached.
	 */
	public ResultSet executePreparedSQL(String passwordPath, String sql, Object... whereValues)
	throws InternalServiceException {

		try {
			// Reuses the cached connection for this path, so results from several queries share
			// one session.
			Connection connection = getConnection(passwordPath);
			PreparedStatement preparedStatement = connection.prepareStatement(sql);
			preparedStatement.closeOnCompletion();

			int i = 1;
			for (Object wv : whereValues) {
				preparedStatement.setObject(i++, wv);
			}
			ResultSet result = preparedStatement.executeQuery();
			return result;

		} catch (SQLException e) {
			// Only SQLException is caught here. An InternalServiceException from getConnection
			// passes through unchanged.
			throw new InternalServiceException("Error executeSQL.", e);
		}

	}

}
