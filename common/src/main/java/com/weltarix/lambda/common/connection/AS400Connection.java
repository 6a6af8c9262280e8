/*
 * Keeps one JDBC connection to the IBM i database per instance and hands it out, opening a new one
 * only when asked or when the cached one fails a check. Credentials come from SecretsManager once
 * and stay on the instance. getAS400Connection is the one path that opens connections, and
 * renewConnections forces it only if a connection was made before. The static helpers close
 * statements and connections and roll back without throwing.
 */
package com.weltarix.lambda.common.connection;

import com.weltarix.lambda.common.exception.DBException;
import com.weltarix.lambda.common.exception.ExceptionHandler;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.handler.HandleCacher;
import com.weltarix.lambda.common.secret.DBConfig;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ibm.as400.access.AS400JDBCConnection;
import com.ibm.as400.access.AS400JDBCDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AS400Connection {
	private static final Logger logger = LogManager.getLogger(AS400Connection.class);
	private static AS400Connection single_instance = null;
	private static final String region = System.getenv("AWS_REGION");
	/**
	 * Holds the cached connection under the key AS400; it stays empty until the first successful
	 * open.
	 */
	private HashMap<String,Object> connectionMap = new HashMap<String, Object>();
	private DBConfig dbConfig;
	private static final String AS400= "AS400";
	/**
	 * Library list for the JDBC URL; with AS400LIBRARY unset, the URL ends in "libraries=*LIBL;".
	 */
	private static final String _AS400_LIBRARY = System.getenv("AS400LIBRARY") != null ? System.getenv("AS400LIBRARY").trim() : "*LIBL";
	

	private AS400Connection() {
		HandleCacher.getInstance().addHandle(this);
	}

	public static AS400Connection getInstance() {
		if (single_instance == null) {
			single_instance = new AS400Connection();
		}

	    
		return single_instance;
	}
	
	public void renewConnections() throws JsonMappingException, JsonProcessingException, ClassNotFoundException, DBException, InternalServiceException {
		// Renewal only replaces a connection that was opened before; before first use it does
		// nothing.
		if(connectionMap.get(AS400)!=null) {
			getAS400Connection(true);
		}
	}


	public Connection getAS400Connection() throws ClassNotFoundException, SQLException, JsonMappingException, JsonProcessingException, DBException, InternalServiceException {
		return getAS400Connection(false);
	}

	/*
	 * Reuses the cached connection unless forced or invalid; credentials come from the secrets manager
	 */
	public Connection getAS400Connection(Boolean forceNew) throws ClassNotFoundException,  JsonMappingException, JsonProcessingException, DBException, InternalServiceException {

		AS400JDBCConnection conn = (AS400JDBCConnection)connectionMap.get(AS400);
		
		try {
			
			// Checked even when forceNew is set; a null conn simply reads as invalid.
			Boolean connState = isConnectionValid(conn);
			
			logger.debug("The Connection is {} and its State isValid: {}",conn,connState);
			
			if ( forceNew || conn == null || !connState ) {
				logger.debug("DB Connection is null or not valid, creating new ....");
				// The old connection is closed before it is replaced; closeConnection ignores null
				// and swallows close errors.
				closeConnection(conn); 	
		
				if(dbConfig == null) {
					dbConfig  = SecretsManager.getDBConfig();
				}
				
				Class.forName("com.ibm.as400.access.AS400JDBCDriver");
				// The driver is loaded and registered again on every new connection, not just the
				// first.
				DriverManager.registerDriver(new AS400JDBCDriver());
	
				String dbIP = dbConfig.getIpaddress(); //host/ip address is used a servername
				logger.debug("dbIP:"+dbIP);
				   
				if ( dbIP == null) {
					throw new DBException("Database IP Address is required.");
				}else {
					dbIP = dbIP.trim();
				}
				
				String userID = dbConfig.getUserId(); 
				logger.debug("userID:"+userID);
				   
				if ( userID == null) {
					throw new DBException("Database User ID is required.");
				}
	
				userID = userID.trim();
	    	
				String pwd = dbConfig.getPassword(); 

				if ( pwd == null) {
					throw new DBException("Database Password is required.");
				}else {
					pwd = pwd.trim();
				}
	        	
				logger.debug("pwd length is:" + ( pwd!=null ? pwd.length() : null ));
	        	
				// Connection options travel in the URL: ISO date format, block inserts and fetch
				// blocking, system naming and full error text, then the library list.
				String url = "jdbc:as400://" + dbIP + ";date format=iso;use block insert=true;block criteria=2;block size=512;send buffer size=1;naming=system;errors=full;libraries="+ _AS400_LIBRARY +";";
	    		
				conn = (AS400JDBCConnection) DriverManager.getConnection(url, userID, pwd);
				
	    		logger.debug("conn:"+conn);
	    		
	    		// Only a connection that opened without error is cached.
	    		connectionMap.put(AS400, conn);
			}
    		return conn;
		} catch (SQLException e) {
			logger.error(ExceptionHandler.getStackDetails(e));
			// The SQLException is logged, not chained, so the DBException carries only this
			// message.
			throw new DBException("Error while connecting to database.");
		}
		
	}

    /**
     * Check if connection is still valid
     */
    public static boolean isConnectionValid(Connection connection) {
        try {
        		if (connection == null || connection.isClosed()) {
        			return false;
        		}
        		// The statement is prepared and closed without being executed; any SQLException on
        		// the way marks the connection invalid.
        		connection.prepareStatement("SELECT 1  FROM SYSIBM.SYSDUMMY1").close();
            return true;
        } catch (SQLException e) {
            logger.info("Connection validation failed:{}, connection refresh is required"+e.getMessage()); 
            return false;
        }
    }
    
	public static void closeConnection(Connection connection) {
		if (connection != null) {
			try { connection.close(); } catch (SQLException e) {
				logger.debug("Eror closing connection");
			}
		}
	}

	public static void closeStatement(Statement statement) {
		if (statement != null) {
			try { statement.close(); } catch (SQLException e) {
				logger.debug("Error closing statement");
			}
		}
	}

	/**
	 * Undoes the open transaction of a failed batch, so a later commit on the shared connection
	 * does not commit its rows.
	 */
	public static void rollback(Connection connection) {
		if (connection != null) {
			try { connection.rollback(); } catch (SQLException e) {
				logger.debug("Error rolling back");
			}
		}
	}
}
