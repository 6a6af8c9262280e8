/*
 * Base for DAOs that get their connections from the ConnectionFactory singleton: an AS400 JDBC
 * connection, a DynamoDB client or a DAX client. Each call goes back to the factory instead of
 * keeping its own copy.
 */
package com.weltarix.lambda.common.dao;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.weltarix.lambda.common.connection.ConnectionFactory;
import com.weltarix.lambda.common.exception.DBException;
import com.weltarix.lambda.common.exception.InternalServiceException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class DataAccessObject extends DAOSuper{
    
    // Return a connection to the specified database
    protected Connection getAS400Connection() throws ClassNotFoundException, SQLException, JsonMappingException, JsonProcessingException, DBException, InternalServiceException{
        // Every checked exception the factory declares is passed straight on to the caller.
        return ConnectionFactory.getInstance().getAS400Connection();

    }

    protected AmazonDynamoDB getDynamoDBConnection(){
        return ConnectionFactory.getInstance().getDynamoDBConnection();
    }

    protected AmazonDynamoDB getDaxConnection() throws DBException {
        return ConnectionFactory.getInstance().getDaxConnection();
    }
    
}
