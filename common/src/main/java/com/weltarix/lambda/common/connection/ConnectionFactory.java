/*
 * Gives one entry point to the IBM i JDBC connection, the IBM i file system connection and the
 * DynamoDB or DAX clients. Each backing singleton is fetched only when first requested, and the
 * no-argument getters pass forceNew as false. renewConnections renews only the backends already
 * fetched, in the order JDBC, DynamoDB, then IFS. An exception from one of them stops those after
 * it.
 */
package com.weltarix.lambda.common.connection;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.weltarix.lambda.common.exception.DBException;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.handler.HandleCacher;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ibm.as400.access.AS400;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionFactory {

	private static ConnectionFactory single_instance = null;
	/**
	 * Static and null until the matching getter first runs, which is what renewConnections tests
	 * to skip unused backends.
	 */
	private static AS400Connection as400;
	private static AS400IFSConnection as400Ifs;
	private static DynamoDBConnection dynamodb;
	
	private ConnectionFactory() {
		HandleCacher.getInstance().addHandle(this);
	}

	public static ConnectionFactory getInstance() {
		if (single_instance == null) {
			single_instance = new ConnectionFactory();
		}

		return single_instance;
	}
	
	public void renewConnections() throws JsonMappingException, JsonProcessingException, ClassNotFoundException, DBException, InternalServiceException {
		if(as400 !=null) {
			as400.renewConnections();
		}
		
		if(dynamodb != null) {
			dynamodb.renewConnections();
		}		 
		
		if (as400Ifs != null) {
			as400Ifs.renewConnections();
		}
	}
	
	public Connection getAS400Connection() throws ClassNotFoundException, SQLException, JsonMappingException, JsonProcessingException, DBException, InternalServiceException {
		if(as400 == null) {
			as400 = AS400Connection.getInstance();
		}

		// Same as getAS400Connection(false), so a valid cached connection is reused.
		return as400.getAS400Connection(false);
	}

	public AS400 getIFSConnection() throws InternalServiceException {
		if (as400Ifs == null) {
			as400Ifs = AS400IFSConnection.getInstance();
		}

		// Validation and one rebuild attempt happen inside AS400IFSConnection on every call.
		return as400Ifs.getIFSConnection();
	}

	public Connection getAS400Connection(Boolean forceNew) throws ClassNotFoundException,  JsonMappingException, JsonProcessingException, DBException, InternalServiceException {
		if(as400 == null) {
			as400 = AS400Connection.getInstance(); 
		}
		
		return as400.getAS400Connection(forceNew);
	}
	
	public AmazonDynamoDB  getDynamoDBConnection() {
		if(dynamodb == null) {
			dynamodb = DynamoDBConnection.getInstance();
		}
		
		return dynamodb.getDynamoDBConnection(false);
	}
	
	public AmazonDynamoDB  getDynamoDBConnection(Boolean forceNew) {
		if(dynamodb == null) {
			dynamodb = DynamoDBConnection.getInstance(); 
		}
		
		return dynamodb.getDynamoDBConnection(forceNew);
	}
	
	public AmazonDynamoDB  getDaxConnection() throws DBException {
		if(dynamodb == null) {
			dynamodb = DynamoDBConnection.getInstance();
		}
		
		return dynamodb.getDaxConnection(false);
	}
	
	/**
	 * DAX and DynamoDB clients both come from the single DynamoDBConnection instance.
	 */
	public AmazonDynamoDB  getDaxConnection(Boolean forceNew) throws DBException {
		if(dynamodb == null) {
			dynamodb = DynamoDBConnection.getInstance();
		}
		
		return dynamodb.getDaxConnection(forceNew);
	}
}
