/*
 * Supplies an IBM i system object with its file service connected, built from the database
 * credentials in SecretsManager. getIFSConnection creates the object on first use and then checks
 * it with validateConnection. A stale object is disconnected and rebuilt once, and a second stale
 * result throws. The system object is static and so shared across the class, while the credentials
 * loaded by loadSecret sit on the singleton.
 */
package com.weltarix.lambda.common.connection;

import com.weltarix.lambda.common.exception.DBException;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.handler.HandleCacher;
import com.weltarix.lambda.common.secret.DBConfig;
import com.weltarix.lambda.common.secret.SecretsManager;
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;

import java.beans.PropertyVetoException;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AS400IFSConnection {

	private static final Logger logger = LogManager.getLogger(AS400IFSConnection.class);

	private static AS400IFSConnection single_instance = null;
	
	private static AS400 system;
	
	private String systemName;
	
	private String userId;
	
	private String password;
	
	private AS400IFSConnection() {
		HandleCacher.getInstance().addHandle(this);
	}

	public static AS400IFSConnection getInstance() {
		if (single_instance == null) {
			single_instance = new AS400IFSConnection();
		}

		return single_instance;
	}

	/**
	 * Disconnects and drops the current object before rebuilding, so the next call starts from a
	 * fresh connection.
	 */
	public void renewConnections() throws InternalServiceException {
		disconnect(system);
		system = null;
		getIFSConnection();
	}

	public AS400 getIFSConnection() throws InternalServiceException {
		if (system == null) {
			system = createConnection();
		}

		/*
		 * Validate the connection
		 */
		String error = validateConnection(system);
		// A non-null error means the object is stale. For example, a dropped link gives "Stale
		// connection: not connected"; the object is already disconnected by then, and a second
		// createConnection is tried.
		if(error != null) {
			logger.warn("Got invalid connection in first try, error [" + error + "], trying it again..!!");
			system = createConnection();
			
			/*
			 * Validate the connection
			 */
			error = validateConnection(system);
			if(error != null) {
				logger.warn("Failed to get valid connection in second try with error [" + error + "], throwing exception");
				throw new InternalServiceException(error);
			}
		}

		
		return system;
	}

	private String validateConnection(AS400 system) throws InternalServiceException {
		loadSecret();
		
		try {
			// Authentication failure and I/O or security errors throw at once and are not retried
			// by getIFSConnection; only stale states come back as a message.
			if(!system.authenticate(userId, password)) {
				disconnect(system);				
				throw new InternalServiceException("Authenticaton failed");
			}
		} catch (AS400SecurityException e) {
			throw new InternalServiceException("AS400SecurityException", e);
		} catch (IOException e) {
			throw new InternalServiceException("IOException", e);
		}
		
		if(!system.isConnected()) {
			disconnect(system);
			return "Stale connection: not connected";
		} else if(!system.isConnectionAlive()) {
			disconnect(system);
			return "Stale connection: connection is not alive";
		}

		return null;
	}

	private AS400 createConnection() throws InternalServiceException {
		loadSecret();
		AS400 system = new AS400(systemName, userId, password);

		try {
			// Disabling the GUI keeps the toolbox from trying to show sign-on prompts, and
			// connecting the file service here makes connection errors surface at creation.
			system.setGuiAvailable(false);
			system.connectService(AS400.FILE);

		} catch (AS400SecurityException | IOException | PropertyVetoException e) {
			logger.error("Error while creating AS400 IFS connection", e);
			throw new InternalServiceException(e);
		}

		return system;
	}
	
	private void disconnect(AS400 con) {
		if (con == null) return;
		
		try {
			// Errors while disconnecting are only logged, since the object is being discarded.
			con.disconnectAllServices();
		}catch(Exception e) {
			logger.debug("Error while disconnecting connection", e);
		}
	}

	private void loadSecret() throws InternalServiceException {
		DBConfig dbConfig = null;
		// Secrets load only while a field is missing; failures are logged and thrown and leave
		// fields null, so the next call retries.
		if(systemName == null || userId == null || password == null) {
			SecretsManager.getInstance();
			try {
				dbConfig  = SecretsManager.getDBConfig();

				systemName = dbConfig.getIpaddress();
				userId = dbConfig.getUserId(); 
				password = dbConfig.getPassword();
			} catch (InternalServiceException e) {
				logger.error("Error while creating AS400 IFS connection", e);
				throw e;
			} catch (DBException e) {
				logger.error("Error while creating AS400 IFS connection", e);
				throw new InternalServiceException(e);
			} 
		}
	}
}
