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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class interacts with RDS
 **/
public class RDSDbService{
	private static final Logger logger = LogManager.getLogger(RDSDbService.class);
	private static RDSDbService single_instance = null;
	private static final String region = System.getenv("AWS_REGION");
	//One connection per database URL
    private static final Map<String,Connection> connections = new HashMap<>();
    
	private RDSDbService() {
		//HandleCacher registration
		HandleCacher.getInstance().addHandle(this);
	}

	/**
	 * Static method to create instance of Singleton class
	 * 
	 * @return RDSDbService singleton object
	 */
	public static RDSDbService getInstance() {
		if (single_instance == null) {
			single_instance = new RDSDbService();
		}
		return single_instance;
	}


    /**
     * DB Connection
     * @return
     * @throws SQLException 
     * @throws InternalServiceException 
     */
    public Connection getConnection(String dburl, String dbuser, String passwordPath) throws SQLException, InternalServiceException {
        // The cache is looked up before validation, so a cached URL skips the user and password
        // checks, and the user used later is ignored.
        // A cached connection that the server has closed is opened again.
        if(!connections.containsKey(dburl) || !connections.get(dburl).isValid(0)) {
        	if(dburl == null||dburl.isEmpty()) {
        		throw new InternalServiceException("dburl is required.");
        	}
        	if(dbuser == null||dbuser.isEmpty()) {
        		throw new InternalServiceException("dbuser is required.");
        	}
        	if(passwordPath == null||passwordPath.isEmpty()) {
        		throw new InternalServiceException("passwordPath is required.");
        	}
        
	       //Pick up a password from a path in secrets manager
	   		SecretsManager sm = SecretsManager.getInstance();
	   		String password = sm.getSecret(passwordPath);
	   		if(password == null||password.isEmpty()) {
	      		throw new InternalServiceException("No password found at "+passwordPath);
	      	}
	   		// A null dburl never gets here, because the check just above rejects it; the password
	   		// is used only to open the connection and is not kept.
	   		connections.put(dburl,DriverManager.getConnection(dburl, dbuser, password));
        }
        return connections.get(dburl);
    }

	public Connection getConnectionWithPassword(String dburl, String dbuser, String password)  throws SQLException, InternalServiceException {
	    if(!connections.containsKey(dburl) || !connections.get(dburl).isValid(0)) {
	    	if(dburl == null||dburl.isEmpty()) {
	    		throw new InternalServiceException("dburl is required.");
	    	}
	    	if(dbuser == null||dbuser.isEmpty()) {
	    		throw new InternalServiceException("dbuser is required.");
	    	}
	    	if(password == null||password.isEmpty()) {
	    		throw new InternalServiceException("password is required.");
	    	}
	    
	   		connections.put(dburl,DriverManager.getConnection(dburl, dbuser, password));
	    }
    	return connections.get(dburl);
	}

    /**
     * Parameters are bound in order starting at index 1, matching the JDBC '?' positions. The
     * caller owns the returned ResultSet; closing it also closes the statement.
     */
    public ResultSet executePreparedSQL(String dburl, String dbuser, String passwordPath, String sql, Object... whereValues) throws InternalServiceException {
    	try {
	    	Connection connection = this.getConnection(dburl, dbuser, passwordPath);
	    	
	    	PreparedStatement preparedStatement = connection.prepareStatement(sql);
	    	preparedStatement.closeOnCompletion();
	    	int i = 1;
	    	for(Object wv:whereValues) {
	    		preparedStatement.setObject(i, wv);
	    		i++;
	    	}
	    	ResultSet result = preparedStatement.executeQuery();
	     	return result;
    	}catch(SQLException e) {
    		throw new InternalServiceException("Error executeSQL.",e);
    	}
    }
}
