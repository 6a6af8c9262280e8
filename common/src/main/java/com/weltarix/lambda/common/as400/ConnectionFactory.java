/*
 * Hands out one shared AS400 JDBC connection through a lazily created singleton. A call reuses the
 * cached connection unless it is absent, fails isValid or a new one is forced. In that case it
 * reads the database settings once, registers the driver, checks and trims host, user and
 * password, builds the URL and opens a fresh connection. Settings and connection live on the
 * instance, so every caller shares them.
 */
package com.weltarix.lambda.common.as400;

import com.weltarix.lambda.common.connection.AS400Connection;
import com.weltarix.lambda.common.exception.DBException;
import com.weltarix.lambda.common.exception.ExceptionHandler;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.secret.DBConfig;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ibm.as400.access.AS400JDBCConnection;
import com.ibm.as400.access.AS400JDBCDriver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Deprecated
public class ConnectionFactory {
	
	private static final Logger logger = LogManager.getLogger(ConnectionFactory.class);
	
	/**
	 * Returned to every caller, so a caller that closes it makes the next call reconnect, since
	 * isValid is false on a closed connection.
	 */
	private AS400JDBCConnection conn;
	/**
	 * Read on the first reconnect only; later reconnects reuse the same settings.
	 */
	private DBConfig dbConfig;
	
	private static ConnectionFactory single_instance = null;
	
	private ConnectionFactory() {
	}
	
	public static ConnectionFactory getInstance() 
    { 
        if (single_instance == null) 
        	single_instance = new ConnectionFactory(); 
        return single_instance;
    } 
	public Connection getConnection() throws ClassNotFoundException, SQLException, JsonMappingException, JsonProcessingException, DBException, InternalServiceException {
		return getConnection(false);
	}
	/**
	 * forceNew must not be null, because the condition unboxes it; the 10 given to isValid is a
	 * timeout in seconds.
	 */
	public Connection getConnection(Boolean forceNew) throws ClassNotFoundException, JsonMappingException, JsonProcessingException, DBException, InternalServiceException {
        try
        {
            // The log arguments are evaluated whatever the log level, so an existing connection is
            // validated here and again on the next line.
            logger.debug("The Connection is {} and its State isValid: {}",conn,(conn != null ? conn.isValid(10):null));
            
            if(forceNew || conn == null || !conn.isValid(10)) {
                if (dbConfig == null)
                    dbConfig=SecretsManager.getDBConfig();
                               
                Class.forName("com.ibm.as400.access.AS400JDBCDriver");
                DriverManager.registerDriver(new com.ibm.as400.access.AS400JDBCDriver());
                
                String dbIP=dbConfig.getIpaddress();
                logger.debug("dbIP:"+dbIP);
                if(dbIP==null)
                    throw new DBException("Database IP Address is required.");
                // Trimming comes after the null check, so an empty or blank value still passes, as
                // an empty string.
                dbIP=dbIP.trim();
                String userID=dbConfig.getUserId();
                logger.debug("userID:"+userID);
                if(userID==null)
                    throw new DBException("Database User ID is required.");
                userID=userID.trim();
                String pwd=dbConfig.getPassword();
                if(pwd==null)
                    throw new DBException("Database Password is required.");
                pwd=pwd.trim();
                logger.debug("pwd length is:"+(pwd!=null?pwd.length():null));
                
                String url = "jdbc:as400://"+dbIP+";date format=iso;use block insert=true;block criteria=2;block size=512;send buffer size=1;naming=system;errors=full;libraries=SYSLIB,*LIBL;";
               // a forced reconnect closes the connection it replaces
               AS400Connection.closeConnection(conn);
               // If this connect fails, conn still holds the closed connection, so the next call
               // tries again.
               conn=(AS400JDBCConnection) DriverManager.getConnection(url, userID , pwd);  
               logger.debug("conn:"+conn);
            }
            
        }
        catch (SQLException e) {
			logger.error(ExceptionHandler.getStackDetails(e));
			throw new DBException("Error while connecting to database.");
		}
        return conn;
    }
}
